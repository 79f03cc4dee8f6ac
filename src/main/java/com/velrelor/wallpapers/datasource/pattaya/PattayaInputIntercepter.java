/*
 * Provides one shared PattayaInputIntercepter, created when the class loads; getInstance makes a
 * new one only if the static field is null.
 */
package com.velrelor.wallpapers.datasource.pattaya;

import com.velrelor.wallpapers.layer.InputIntercepter;

public final class PattayaInputIntercepter extends InputIntercepter {
    private static PattayaInputIntercepter INSTANCE = new PattayaInputIntercepter();
    
    public static final PattayaInputIntercepter getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new PattayaInputIntercepter();
        }
        
        return INSTANCE;
    }
}
