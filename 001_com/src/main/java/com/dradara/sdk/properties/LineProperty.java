/*
 * Models a stroke as one composite property built from four children: colour, thickness, a style
 * choice and a dash-pattern string. The children's live states are registered in an
 * AggregateState, which holds no values of its own. The style and the pattern are kept in step in
 * both directions. Picking a preset writes that preset's pattern into the pattern field and locks
 * it. Editing the pattern remembers the text in customPattern and switches the style to CUSTOM.
 * The updating flag stops each side from reacting to writes made by the other.
 */
package com.dradara.sdk.properties;

import java.awt.Color;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

/**
 * Линия: композит из цвета, толщины, стиля (массив) и строчного шаблона штрихов.
 *
 * <p>Дочерние свойства перечислены в {@link #defineChildren()}; их состояния
 * собраны в {@link AggregateState}, у которого собственных значений нет.</p>
 *
 * <p>{@link #LineProperty(String, String)} задаёт {@code name} и {@code title};
 * при {@code title == null} заголовок берётся из локализации.</p>
 */
public class LineProperty extends CompositeProperty<State.ItemState> {

	private static final String NAME = "line";

	/** Ключ локализационной записи свойства. */
	public static final String LINE_KEY_DEF = "Plugin.Property.line";
	/**
	 * Used by getTitle only when the constructor received a null title.
	 */
	private static final String TITLE_KEY = LINE_KEY_DEF + ".title";
	private static final String COLOR_NAME = "lineColor";
	private static final String COLOR_TITLE_KEY = LINE_KEY_DEF + ".lineColor.title";
	private static final String STYLE_TITLE_KEY = LINE_KEY_DEF + ".style.title";
	private static final String STYLE_SOLID_KEY = LINE_KEY_DEF + ".style.solid";
	private static final String STYLE_DASH_KEY = LINE_KEY_DEF + ".style.dash";
	private static final String STYLE_DOT_KEY = LINE_KEY_DEF + ".style.dot";
	private static final String STYLE_DASH_DOT_KEY = LINE_KEY_DEF + ".style.dashDot";
	private static final String STYLE_DASH_DOT_DOT_KEY = LINE_KEY_DEF + ".style.dashDotDot";
	private static final String STYLE_LONG_DASH_KEY = LINE_KEY_DEF + ".style.longDash";
	private static final String STYLE_SHORT_DASH_KEY = LINE_KEY_DEF + ".style.shortDash";
	private static final String STYLE_CUSTOM_KEY = LINE_KEY_DEF + ".style.custom";
	private static final String DASH_TITLE_KEY = LINE_KEY_DEF + ".dash.title";

	private final String name;
	private final String title;

	/**
	 * Child properties are created once in the constructor and returned as is by the getters
	 * below.
	 */
	private final ColorProperty color;
	private final ThicknessProperty thickness;
	private final EnumArrayProperty<LineStyle> style;
	private final com.dradara.sdk.properties.StringProperty dashPattern;

	/**
	 * Holds the four child states, so the line's live state is the combined state of its children.
	 */
	private final AggregateState state = new AggregateState();

	@Override
	public State getLiveStateRaw() {
		return state;
	}

	/** Защита от рекурсии style↔dashPattern. */
	private boolean updating = false;
	/** Последнее введённое пользователем кастомное значение (переживает переключения стиля). */
	private String customPattern = "";

	public LineProperty() {
		this(NAME, null);
	}

	/** Имя и заголовок; при {@code title == null} заголовок берётся из локализации. */
	public LineProperty(String name, String title) {
		this.name = name;
		this.title = title;
		// A new line starts white and uses the localized colour title.
		this.color = new ColorProperty(Color.WHITE, COLOR_NAME, localized(COLOR_TITLE_KEY));
		this.thickness = new ThicknessProperty();
		// The pattern property is built before the style property. While style is still null, the
		// pattern listener's null check stops it from touching style.
		this.dashPattern = createDashProperty();
		this.style = createStyleProperty();
		// Регистрация дочерних состояний до установки дефолтов.
		state.addState(color.getLiveStateRaw());
		state.addState(thickness.getLiveStateRaw());
		state.addState(style.getLiveStateRaw());
		state.addState(dashPattern.getLiveStateRaw());
		// Раскладка дефолтного стиля (согласовывает паттерн/enabled).
		applyStyle(LineStyle.SOLID);
	}

	private EnumArrayProperty<LineStyle> createStyleProperty() {
		return new EnumArrayProperty<LineStyle>(LineStyle.class) {
			@Override public String getName() { return "style"; }
			@Override public String getTitle() { return localized(STYLE_TITLE_KEY); }
			// The default is pinned to SOLID here rather than taken from item order.
			public LineStyle getDefaultStyle() { return LineStyle.SOLID; }

			@Override
			protected String[] defineTitles() {
				// Titles follow declaration order. The switch expression must cover every
				// constant, so adding a LineStyle without a case here will not compile.
				LineStyle[] items = LineStyle.values();
				String[] titles = new String[items.length];
				for (int i = 0; i < items.length; i++)
					titles[i] = switch (items[i]) {
						case SOLID -> localized(STYLE_SOLID_KEY);
						case DASH -> localized(STYLE_DASH_KEY);
						case DOT -> localized(STYLE_DOT_KEY);
						case DASH_DOT -> localized(STYLE_DASH_DOT_KEY);
						case DASH_DOT_DOT -> localized(STYLE_DASH_DOT_DOT_KEY);
						case LONG_DASH -> localized(STYLE_LONG_DASH_KEY);
						case SHORT_DASH -> localized(STYLE_SHORT_DASH_KEY);
						case CUSTOM -> localized(STYLE_CUSTOM_KEY);
					};
				return titles;
			}

			@Override
			public IProperty[] dependents() {
				// Lists the pattern property as the one field affected by a style change.
				return new IProperty[]{ dashPattern };
			}

			@Override
			protected void onChanged(Object prev, Object value) {
				LineStyle style = (LineStyle) value;
				// A null style is laid out as SOLID, so the pattern field is never left in an
				// undefined state.
				applyStyle(style == null ? LineStyle.SOLID : style);
			}

			@Override
			public LineStyle getDefault() {
				return getDefaultStyle();
			}
		};
	}

	private com.dradara.sdk.properties.StringProperty createDashProperty() {
		return new com.dradara.sdk.properties.StringProperty("", "dashPattern", localized(DASH_TITLE_KEY)) {
			@Override
			protected void onChanged(Object prev, Object value) {
				// Writes made by applyStyle, and pattern echoes during a style switch, return
				// here, so a preset pattern never overwrites customPattern.
				if (updating) return;
				String pattern = (value == null) ? "" : value.toString();
				customPattern = pattern;
				// Редактирование паттерна означает custom — переключаем style под
				// защитой updating, чтобы не перезаписать введённый паттерн.
				if (style != null && style.get() != LineStyle.CUSTOM) {
					updating = true;
					try {
						// Setting CUSTOM runs the style listener and then applyStyle(CUSTOM),
						// which writes back customPattern. That is the text just typed, so the
						// user's input is kept.
						style.set(LineStyle.CUSTOM);
					} finally {
						updating = false;
					}
				}
			}
		};
	}

	/** Выставить паттерн/enabled dashPattern под стиль; custom подставляет сохранённый ввод. */
	private void applyStyle(LineStyle ls) {
		updating = true;
		try {
			// CUSTOM restores the last typed pattern and unlocks the field. Every preset writes
			// its fixed pattern and locks it. For example, DASH writes "12,6", while SOLID writes
			// "".
			if (ls == LineStyle.CUSTOM) {
				dashPattern.set(customPattern);
				dashPattern.setEnabled(true);
			} else {
				dashPattern.set(ls.getPattern());
				dashPattern.setEnabled(false);
			}
		} finally {
			// Clearing the flag in finally means a failing set cannot leave later pattern edits
			// ignored.
			updating = false;
		}
	}

	/** Контейнер состояний дочерних свойств (без собственных значений). */
	private static final class AggregateState extends StateContainer {

		/** Состояние контейнера; значений нет. */
		public class AggregateItemState extends StateContainer.ContainerState {
		}

		/** Сводный diff. */
		public class AggregateChanges extends StateContainer.ContainerChanges {
			AggregateChanges(AggregateItemState before, AggregateItemState current) {
				super(before, current);
			}
		}

		@Override
		protected State.ItemState initState() {
			return new AggregateItemState();
		}

		@Override
		protected State.ItemChanges initChanges(State.ItemState before, State.ItemState current) {
			// The casts rely on the container handing back states created by initState above.
			return new AggregateChanges((AggregateItemState) before, (AggregateItemState) current);
		}

		/** Добавить состояние дочернего свойства (null пропускается). */
		void addState(State child) {
			// A child without a live state is skipped rather than registered as null.
			if (child != null) {
				addChildState(child);
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTitle() {
		return (title != null) ? title : localized(TITLE_KEY);
	}

	@Override
	public Property[] defineChildren() {
		// The children are listed in the same order their states were added to the aggregate.
		return new Property[]{color, thickness, style, dashPattern};
	}

	public ColorProperty getColor() {
		return color;
	}

	public ThicknessProperty getThickness() {
		return thickness;
	}

	public EnumArrayProperty<LineStyle> getStyle() {
		return style;
	}

	public com.dradara.sdk.properties.StringProperty getDashPattern() {
		return dashPattern;
	}

	@SuppressWarnings("ClassCanBeRecord")
	public class LineContext extends Property<State.ItemState>.Context {
		public final java.awt.Color color;
		public final int thickness;
		public final LineStyle style;
		public final String dashPattern;

		protected LineContext() {
			super();
			this.color = LineProperty.this.color.get();
			this.thickness = LineProperty.this.thickness.get();
			this.style = LineProperty.this.style.get();
			this.dashPattern = LineProperty.this.dashPattern.get();
		}
	}

	@Override
	public LineContext createContext() {
		return new LineContext();
	}
}
