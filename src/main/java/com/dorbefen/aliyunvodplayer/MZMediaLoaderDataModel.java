/*
 * Holds one lazily created shared instance and a document path; setting the path also creates that
 * directory, with any missing parents, when it does not exist yet.
 */
package com.dorbefen.aliyunvodplayer;

import java.io.File;

public class MZMediaLoaderDataModel {
    // 单例模式，返回结构体instance的实例
    public static MZMediaLoaderDataModel instance;
    // _doc  路径
    private String docPath;
    // 构造函数
    public MZMediaLoaderDataModel(){}
    // 获取结构体的方法
    public static MZMediaLoaderDataModel getInstance(){
        if(instance == null){
            instance = new MZMediaLoaderDataModel();
        }
        return instance;
    }

    public void setPath(String path){
        docPath = path;
        File dir = new File(docPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
    }

}
