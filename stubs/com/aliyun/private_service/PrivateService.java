// Stand-in for the player SDK's PrivateService: keeps the secure-download key file it is given.
package com.aliyun.private_service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PrivateService {
    private static byte[] key;

    public static void initService(Context context, byte[] data) { key = data; }

    public static void initService(Context context, String path) {
        try {
            key = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            key = null;
        }
    }

    public static boolean isInitialized() { return key != null && key.length > 0; }
}
