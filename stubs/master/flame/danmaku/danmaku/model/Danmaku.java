// Stand-in for the danmaku library's item (the library is not served): the called fields only.
package master.flame.danmaku.danmaku.model;

public class Danmaku {
    public CharSequence text;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public int underlineColor;
    public int borderColor;
    private long time;

    public Danmaku(CharSequence text) { this.text = text; }

    public void setTime(long time) { this.time = time; }

    public long getTime() { return time; }
}
