/*
 * File provider whose shareable paths come from the filepaths XML resource.
 */
package com.braleza.aviator;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
    public MyFileProvider() {
        super(R.xml.filepaths);
    }
}
