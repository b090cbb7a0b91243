// Stand-in for the demo's render view: a plain view around the stand-in AliPlayer.
package com.aliyun.player.alivcplayerexpand.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.SourceBase;

public class AliyunRenderView extends FrameLayout {
    public enum SurfaceType { SURFACE_VIEW, TEXTURE_VIEW }

    private final AliPlayer player;
    private SurfaceType surfaceType = SurfaceType.SURFACE_VIEW;

    public AliyunRenderView(Context context) {
        super(context);
        player = AliPlayerFactory.createAliPlayer(context.getApplicationContext());
    }

    /**
     * This stub only records the type: no SurfaceView or TextureView is created or bound to the
     * player, whereas the demo's AliyunRenderView builds its render surface from this choice.
     */
    public void setSurfaceType(SurfaceType type) { surfaceType = type; }
    public SurfaceType getSurfaceType() { return surfaceType; }
    public void setAutoPlay(boolean autoPlay) { player.setAutoPlay(autoPlay); }
    public boolean isAutoPlay() { return player.isAutoPlay(); }
    public void setLoop(boolean loop) { player.setLoop(loop); }
    public boolean isLoop() { return player.isLoop(); }
    public void setOnInfoListener(IPlayer.OnInfoListener l) { player.setOnInfoListener(l); }
    public void setOnPreparedListener(IPlayer.OnPreparedListener l) { player.setOnPreparedListener(l); }
    public void setOnRenderingStartListener(IPlayer.OnRenderingStartListener l) { player.setOnRenderingStartListener(l); }
    public void setOnLoadingStatusListener(IPlayer.OnLoadingStatusListener l) { player.setOnLoadingStatusListener(l); }
    public void setOnStateChangedListener(IPlayer.OnStateChangedListener l) { player.setOnStateChangedListener(l); }
    public void setDataSource(SourceBase source) { player.setDataSource(source); }
    public void prepare() { player.prepare(); }
    public void start() { player.start(); }
    public void pause() { player.pause(); }
    public void stop() { player.stop(); }
    public void release() { player.release(); }
    public void seekTo(long position, IPlayer.SeekMode mode) { player.seekTo(position, mode); }
    public long getDuration() { return player.getDuration(); }
}
