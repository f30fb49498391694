/*
 * Binder returned by FilemonService.onBind; clients cast to it and call getService to reach the
 * service directly.
 */
package com.gmail.heagoo.filemon;

import android.os.Binder;

/** Provide binder to clients */
public class FilemonBinder extends Binder {
    final FilemonService service;

    public FilemonBinder(FilemonService service) {
        this.service = service;
    }

    FilemonService getService() {
        return this.service;
    }
}
