/*
 * Exposes the AndroidX file provider under an app-specific class.
 */
package com.belronia.android;

import androidx.core.content.FileProvider;

public class BelroNiaFileProvider extends FileProvider {}
