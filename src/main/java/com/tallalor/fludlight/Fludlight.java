/*
 * Application class that supplies the base framework with its XML tracker configuration resource.
 */
package com.tallalor.fludlight;

import com.tallalor.coreframework.HOHFApplication;

public class Fludlight extends HOHFApplication {
    @Override
    public int getGAConfigFileId() {
        return R.xml.fludlight_tracker;
    }
}
