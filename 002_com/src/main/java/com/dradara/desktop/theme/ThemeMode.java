package com.dradara.desktop.theme;

/** Whether the theme is light or dark — controls the theme-dark / theme-light pseudo-classes. */
public enum ThemeMode { LIGHT, DARK }
