/*
 * Keeps one shared instance: getInstance creates it on the first call and returns that same object
 * afterwards.
 */
package com.dorbefen.aliyunvodplayer;

public class MZVodDownloaderDataModel {

    public static MZVodDownloaderDataModel instance;

    public MZVodDownloaderDataModel(){}

    public static MZVodDownloaderDataModel getInstance(){
        if(instance == null){
            instance = new MZVodDownloaderDataModel();
        }
        return instance;
    }
}
