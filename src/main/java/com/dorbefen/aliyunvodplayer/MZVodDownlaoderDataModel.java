package com.dorbefen.aliyunvodplayer;

/**
 * Lazily created shared instance with no state; getInstance is not synchronized.
 */
public class MZVodDownlaoderDataModel {

    public static MZVodDownlaoderDataModel instance;

    public MZVodDownlaoderDataModel(){}

    public static MZVodDownlaoderDataModel getInstance(){
        if(instance == null){
            instance = new MZVodDownlaoderDataModel();
        }
        return instance;
    }
}
