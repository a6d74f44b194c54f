package com.dradara.desktop.indicatorpanel;

/** Режим раскрытия строки индикатора в панели. */
public enum DisplayMode { NONE, FIGURES, INFO }
