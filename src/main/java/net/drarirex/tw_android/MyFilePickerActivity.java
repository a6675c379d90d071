package net.drarirex.tw_android;

import com.nononsenseapps.filepicker.FilePickerActivity;

/**
 * The file picker that Import opens: the library's picker of local files, under the app's own name.
 */
public class MyFilePickerActivity extends FilePickerActivity {
}
