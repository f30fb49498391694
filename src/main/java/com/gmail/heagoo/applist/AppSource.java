/*
 * Supplies the app list on the loader thread; a null result would throw in addAll.
 */
package com.gmail.heagoo.applist;

import java.util.List;

public interface AppSource {

    List getApps();

}
