package com.dradara.sdk.properties;

/**
 * Стиль обводки: значение массива {@link LineProperty#getStyle()}.
 * Пресеты задают паттерн штрихов для {@code dashPattern},
 * {@link #CUSTOM} отдаёт паттерн пользователю.
 */
public enum LineStyle {
	/**
	 * Patterns are comma-separated dash and gap lengths; SOLID and CUSTOM are empty, CUSTOM taking
	 * the user's input.
	 */
	SOLID(""),
	DASH("12,6"),
	DOT("2,4"),
	DASH_DOT("12,6,2,6"),
	DASH_DOT_DOT("12,6,2,6,2,6"),
	LONG_DASH("20,8"),
	SHORT_DASH("6,4"),
	CUSTOM("");

	private final String pattern;

	LineStyle(String pattern) {
		this.pattern = pattern;
	}

	/** Паттерн штрихов пресета («штрих,разрыв,…»); для SOLID и CUSTOM пусто. */
	public String getPattern() {
		return pattern;
	}

	public boolean isCustom() {
		return this == CUSTOM;
	}
}
