// Stand-in for the player SDK's info codes.
package com.aliyun.player.bean;

public enum InfoCode { Unknown, LoopingStart, BufferedPosition, CurrentPosition, AutoPlayStart, CacheSuccess, CacheError }
