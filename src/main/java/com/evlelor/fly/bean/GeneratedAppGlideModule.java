/*
 * Glide module that turns off manifest parsing, so Glide modules declared in the manifest are not
 * loaded.
 */
package com.evlelor.fly.bean;

import com.bumptech.glide.module.AppGlideModule;

@SuppressWarnings("deprecation")
public class GeneratedAppGlideModule extends AppGlideModule{
    @Override
    public boolean isManifestParsingEnabled(){
        return false;
    }
}
