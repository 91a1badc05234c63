package com.valretro.app.bean;

// Reply type of the dead parsingUrl overload in VideoDownloadActivity; nothing is read from it.
public class BaseResponse<T> {
}
