/*
 * Declares an app-specific FileProvider subclass that adds no behaviour.
 */
package com.milarel.android;

import androidx.core.content.FileProvider;

public final class GhostUpdateFileProvider extends FileProvider {}
