package com.dradara.sdk.properties;

import com.dradara.sdk.i18n.LocalizedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.cydebex.core.state.State;
import org.json.JSONObject;

public abstract class Property<S extends State.ItemState>
		extends LocalizedItem {

	protected static final String _KEY = "Plugin.Property";

	// Флаги свойства на уровне объекта — не значения, в state не входят.

	private boolean saveable = true;

	/** По умолчанию свойство доступно для скина. */
	private boolean skinnable = true;

	private boolean templatable = true;
	public boolean isSaveable() { return saveable; }
	public void setSaveable(boolean saveable) { this.saveable = saveable; }
	public boolean isSkinnable() { return skinnable; }
	public void setSkinnable(boolean skinnable) { this.skinnable = skinnable; }
	public boolean isTemplatable() { return templatable; }
	public void setTemplatable(boolean templatable) { this.templatable = templatable; }

	private S snapshot; // может быть null

	/** Связать свойство со снимком состояния. */
	public void bindSnapshot(S snapshot) {
		this.snapshot = snapshot;
	}

	protected final S snapshot() {
		return snapshot;
	}

	/** Имя свойства: ключ в JSON фигур и скинов. */
	public abstract String getName();

	/** Доступ к живому состоянию свойства. */
	public abstract State getLiveStateRaw();

	/** Снять живое состояние в снимок через bindSnapshot. */
	public abstract void bindFromLive();

	public void unbindSnapshot() {
		this.bindSnapshot(null);
	}

	/**
	 * The templated flag is ignored here; the whole live state is always written.
	 */
	public JSONObject toJSON(boolean templated) {
		State raw = getLiveStateRaw();
		if (raw == null) return new JSONObject();
		return raw.toJSON();
	}

	public void fromJSON(JSONObject json) {
		State raw = getLiveStateRaw();
		if (raw != null && json != null) raw.fromJSON(json);
	}

	// region Change propagation

	/** Зависимые свойства; по умолчанию нет. */
	public IProperty[] dependents() {
		return new IProperty[0];
	}

	/**
	 * Вызывается при реальной смене значения. Переопределяется для
	 * инвалидации кэшей или обновления зависимых значений. Дефолт — no-op.
	 */
	protected void onChanged(Object prev, Object value) { }

	/** Запустить {@link #onChanged}, только если значение реально сменилось. */
	public final void fireChanged(Object prev, Object value) {
		// Equal values, including both null, cause no notification; subclass guards rely on this
		// to stop change cycles.
		if (Objects.equals(prev, value)) return;
		onChanged(prev, value);
	}

	// endregion

	// region UI state

	private boolean enabled = true;
	private boolean visible = true;

	private final List<Runnable> uiListeners = new ArrayList<>();

	public boolean isEnabled() { return enabled; }

	public void setEnabled(boolean value) {
		if (this.enabled == value) return;
		this.enabled = value;
		fireUi();
	}

	public boolean isVisible() { return visible; }

	public void setVisible(boolean value) {
		if (this.visible == value) return;
		this.visible = value;
		fireUi();
	}

	public void addUiListener(Runnable listener) {
		if (listener != null) uiListeners.add(listener);
	}

	public void removeUiListener(Runnable listener) {
		uiListeners.remove(listener);
	}

	/** Оповестить UI-слушателей; исключения слушателей глушатся. */
	protected final void fireUi() {
		// Iterates over a copy so a listener can add or remove listeners during the notification.
		for (Runnable l : new ArrayList<>(uiListeners)) {
			try { l.run(); } catch (Exception ignore) { }
		}
	}

	// endregion

	/** Контекст значения этого свойства в данный момент. */
	public abstract Context createContext();

	public class Context {
	}
}
