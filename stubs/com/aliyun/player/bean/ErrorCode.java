// Stand-in for the player SDK's error codes.
package com.aliyun.player.bean;

public enum ErrorCode { ERROR_UNKNOWN, ERROR_LOADING_TIMEOUT, ERROR_SERVER_POP_UNKNOWN }
