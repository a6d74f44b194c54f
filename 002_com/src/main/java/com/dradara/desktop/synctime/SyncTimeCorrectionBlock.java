/*
 * Shows, inside a fixed, non-collapsible titled pane, how the selected source's start time is
 * corrected: a raw card, one card per device-chain node and a result card, joined by down arrows.
 * onRefresh polls the main window's selected page through currentSource. It rebuilds only when the
 * source object, its session, its project's devices session or the selected zone differs from the
 * cached last* fields. The rebuild is posted to the FX thread, where renderTree clears the shared
 * content box and appends every card through buildCard. Card buttons open a device tab, unlink a
 * device or open the attach-device dialog.
 */
package com.dradara.desktop.synctime;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.AttachDeviceDialog;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.MenuPage;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.app.SourceHolder;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.layers2.SourceElement;
import com.dradara.layer.VisibleUnit;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;

import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.cydebex.core.state.State;

/**
 * Наглядное представление цепочки коррекции времени выбранного источника.
 *
 * Показывается стартовая карточка (raw), по одной карточке на каждый узел
 * {@code deviceChain} и финальная карточка (результат коррекции). Узел цепочки бывает:
 * <ul>
 *   <li><b>active</b> — узел, чьё устройство задаёт время;</li>
 *   <li><b>overridden</b> — узел перед активным, у которого тоже есть привязанное устройство;</li>
 *   <li>без устройства — узел показывает CTA выбора устройства.</li>
 * </ul>
 *
 * Блок периодически проверяет выбранный источник, сессии и часовой пояс
 * и перестраивается при их изменении.
 */
public final class SyncTimeCorrectionBlock extends MenuPage<TitledPane> {

	/**
	 * Every localization key is this prefix plus a dotted suffix, so KEY_TITLE is
	 * "SyncTimeCorrectionBlock.title".
	 */
	public static final String KEY_ROOT = "SyncTimeCorrectionBlock";
	public static final String KEY_TITLE = KEY_ROOT + ".title";
	private final ReadOnlyStringProperty titleText = localizedProperty(KEY_TITLE);

	public static final String KEY_NO_FOCUS = KEY_ROOT + ".noFocus";
	private final ReadOnlyStringProperty noFocusText = localizedProperty(KEY_NO_FOCUS);

	public static final String KEY_STEP_ZERO = KEY_ROOT + ".stepZero";
	private final ReadOnlyStringProperty stepZeroText = localizedProperty(KEY_STEP_ZERO);

	public static final String KEY_STEP_ZERO_HINT = KEY_ROOT + ".stepZeroHint";
	private final ReadOnlyStringProperty stepZeroHintText = localizedProperty(KEY_STEP_ZERO_HINT);

	public static final String KEY_FIN_TITLE = KEY_ROOT + ".fin.title";
	private final ReadOnlyStringProperty finTitleText = localizedProperty(KEY_FIN_TITLE);

	public static final String KEY_FIN_APPLIED = KEY_ROOT + ".fin.applied";
	private final ReadOnlyStringProperty finAppliedText = localizedProperty(KEY_FIN_APPLIED);

	public static final String KEY_FIN_APPLIED_SYSTEM = KEY_ROOT + ".fin.appliedSystem";
	private final ReadOnlyStringProperty finAppliedSystemText = localizedProperty(KEY_FIN_APPLIED_SYSTEM);

	public static final String KEY_NODE_ACTIVE = KEY_ROOT + ".node.active";
	private final ReadOnlyStringProperty nodeActiveText = localizedProperty(KEY_NODE_ACTIVE);

	public static final String KEY_NODE_OVERRIDDEN = KEY_ROOT + ".node.overridden";
	private final ReadOnlyStringProperty nodeOverriddenText = localizedProperty(KEY_NODE_OVERRIDDEN);

	public static final String KEY_NODE_NOT_SET = KEY_ROOT + ".node.notSet";
	private final ReadOnlyStringProperty nodeNotSetText = localizedProperty(KEY_NODE_NOT_SET);

	public static final String KEY_CTA_PICK = KEY_ROOT + ".cta.pick";
	private final ReadOnlyStringProperty ctaPickText = localizedProperty(KEY_CTA_PICK);

	public static final String KEY_NODE_ROOT = KEY_ROOT + ".node.root";
	private final ReadOnlyStringProperty nodeRootText = localizedProperty(KEY_NODE_ROOT);

	public static final String KEY_CTA_REMOVE = KEY_ROOT + ".cta.remove";
	private final ReadOnlyStringProperty ctaRemoveText = localizedProperty(KEY_CTA_REMOVE);

	public static final String KEY_NODE_NO_PROFILE = KEY_ROOT + ".node.noProfile";
	private final ReadOnlyStringProperty nodeNoProfileText = localizedProperty(KEY_NODE_NO_PROFILE);

	private final TitledPane pane;
	/**
	 * Single container that renderTree empties and refills on each rebuild; cards and arrows are
	 * its only children.
	 */
	private final VBox content;
	/**
	 * Inputs of the last queued render. The -1 sessions and the null source also describe "no
	 * source", so the first poll still rebuilds because lastZoneId starts null while the selected
	 * zone id is a real id.
	 */
	private SourceNode lastSource;
	private long lastSessionId = -1;
	private long lastDevicesSession = -1;
	private String lastZoneId;

	public SyncTimeCorrectionBlock() {
		super();
		// Zero spacing because the arrow labels between cards provide the visual gap.
		this.content = new VBox(0);
		this.content.setPadding(new Insets(8));

		this.pane = new TitledPane();
		this.pane.textProperty().bind(titleText);
		this.pane.setCollapsible(false);
		this.pane.setContent(content);
	}

	@Override
	public final TitledPane getPane() {
		return pane;
	}

	@Override
	protected final long refreshIntervalMillis() {
		// Polling period in milliseconds; each poll is cheap because onRefresh only compares four
		// values before deciding whether to rebuild.
		return 300;
	}

	@Override
	public final void onRefresh() {
		super.onRefresh();

		SourceNode current = currentSource();
		// Both casts require the selected source to also be a State and a ProjectItem, otherwise a
		// ClassCastException is thrown on every poll.
		long sessionId = current == null ? -1 : ((State) current).getSession();
		long devicesSession = current == null ? -1 : ((ProjectItem) current).getProject().getDevicesSession();
		String zoneId = AppSettings.selectedZoneIdProperty().get().getId();
		// The source is compared by reference, so a different object for the same source still
		// triggers a rebuild, while session counters catch changes inside the same object.
		boolean changed = current != lastSource
				|| sessionId != lastSessionId
				|| devicesSession != lastDevicesSession
				|| !Objects.equals(zoneId, lastZoneId);
		if (!changed) {
			return;
		}
		// The cache is updated before the render is queued, so the following polls see no change
		// and do not queue duplicate rebuilds.
		lastSource = current;
		lastSessionId = sessionId;
		lastDevicesSession = devicesSession;
		lastZoneId = zoneId;

		// The lambda captures current and zoneId, so the render uses the values that were compared
		// even if later polls overwrite the cache first.
		Platform.runLater(() -> renderTree(current, zoneId));
	}

	// ── Row builders ──────────────────────────────────────────────────

	private void renderTree(SourceNode item, String zoneId) {
		// Children are cleared first because every rebuild recreates all cards and arrows from
		// scratch.
		content.getChildren().clear();

		// With nothing selected, only the placeholder text is shown and the chain is skipped.
		if (item == null) {
			Label noFocus = new Label(noFocusText.get());
			noFocus.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
			content.getChildren().add(noFocus);
			return;
		}

		// ── Step 0: raw ──
		long rawUtc = item.getDateTime().getRawPeriod().getStartTime();
		VBox stepZeroBody = new VBox(2);
		Label stepZeroHint = new Label(stepZeroHintText.get());
		stepZeroHint.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
		stepZeroHint.setStyle("-fx-font-size: 11px;");
		stepZeroBody.getChildren().add(stepZeroHint);
		// The raw card is dimmed (overridden flag) and has no buttons; its footer formats the raw
		// start in the selected zone, under a label that reads "raw (as UTC)".
		appendNode(buildCard("#0", "❓ " + stepZeroText.get(),
				stepZeroBody, true, false, null, "raw (as UTC):", formatTime(rawUtc, zoneId)));

		// ── Узлы цепочки ──
		List<SourceNode> chain = item.getDateTime().getDeviceChain();
		// When the project device applies, no chain node is treated as the origin, so originIdx is
		// -1, no card is active or overridden, and the result card shows the system text.
		SourceNode deviceOrigin = item.getDateTime().isProjectDevice()
				? null
				: item.getDateTime().getDeviceOrigin();
		// indexOf matches by equals; an origin not found in the chain also yields -1.
		int originIdx = deviceOrigin != null ? chain.indexOf(deviceOrigin) : -1;

		for (int i = 0; i < chain.size(); i++) {
			appendArrow();
			SourceNode chainItem = chain.get(i);
			int stepNumber = i + 1;
			// With three nodes and originIdx 1: node 0 is overridden, node 1 is active, and node 2
			// is neither, so it falls through to the pick-device card.
			boolean active = originIdx >= 0 && i == originIdx;
			boolean overridden = originIdx >= 0 && i < originIdx;

			String icon = iconFor(chainItem);
			String title = sourceTitle(chainItem);
			boolean isRoot = chainItem instanceof RootFolderSource;

			Node card;
			VBox body = new VBox(4);

			if (active) {
				// The active branch relies on the origin having a device; its title, time zone and
				// offset are read without null checks.
				final Device device = item.getDateTime().getDevice();
				Label deviceTitle = new Label("📱 " + device.getTitle().get());
				deviceTitle.getStyleClass().add("tc-text-primary");
				deviceTitle.setStyle("-fx-font-size: 12px;");
				body.getChildren().add(deviceTitle);

				Label note = new Label(nodeActiveText.get());
				note.getStyleClass().add("tc-text-success");
				note.setStyle("-fx-font-size: 11px;");
				body.getChildren().add(note);

				String tzId = device.getSetupTime().getTimeZoneId().get();
				long offset = device.getSetupTime().getOffset().get();
				Label tzLabel = new Label("tz: " + tzId + " · offset: " + formatOffset(offset));
				tzLabel.getStyleClass().add("tc-text-tertiary");
				tzLabel.setStyle("-fx-font-size: 10px;");
				body.getChildren().add(tzLabel);

				long activeUtc = item.getDateTime().getStartTimeUtc();
				// The active card gets both buttons: ↗ opens a tab for the device only when its
				// local id is positive, and ✕ unlinks this node's device for the item's source
				// type.
				card = buildCard("#" + stepNumber, icon + " " + title, body,
								 false, true,
								 () -> {
									 long localId = device.getLocalId();
									 if (localId > 0) {
										 MainWindow.getInstance()
												   .getTabPaneManager()
												   .getTabPaneSeed()
												   .openDevice(localId, item);
									 }
								 },
								 () -> registerDevice(chainItem, item.getType()),
								 "UTC:", formatTime(activeUtc, zoneId));
			} else if (overridden
					&& chainItem.getDeviceIdByType(item.getType()) != null
					&& isDeviceAvailable(chainItem, item.getType())) {
				// The guard above already required that this id resolves through the project's
				// device manager, so the lookup is repeated only to obtain the Device object.
				final Long deviceId = chainItem.getDeviceIdByType(item.getType());
				final Device device = deviceId == null
						? null
						: ((ProjectItem) chainItem).getProject().getDeviceManager().findDeviceByLocalId(deviceId);
				if (device != null) {
					Label deviceTitle = new Label("📱 " + device.getTitle().get());
					deviceTitle.getStyleClass().add("tc-text-primary");
					deviceTitle.setStyle("-fx-font-size: 12px;");
					body.getChildren().add(deviceTitle);
				}
				Label note = new Label(nodeOverriddenText.get());
				note.getStyleClass().addAll("tc-text-warning", "tc-italic");
				note.setStyle("-fx-font-size: 11px;");
				body.getChildren().add(note);
				if (device != null) {
					String tzId = device.getSetupTime().getTimeZoneId().get();
					long offset = device.getSetupTime().getOffset().get();
					Label tzLabel = new Label("tz: " + tzId + " · offset: " + formatOffset(offset));
					tzLabel.getStyleClass().add("tc-text-tertiary");
					tzLabel.setStyle("-fx-font-size: 10px;");
					body.getChildren().add(tzLabel);
				}
				// A null action makes buildCard omit the ↗ button, which happens when no device
				// was found or its local id is not positive.
				Runnable openAction = null;
				if (device != null) {
					long deviceLocalId = device.getLocalId();
					if (deviceLocalId > 0) {
						openAction = () -> MainWindow.getInstance()
														 .getTabPaneManager()
														 .getTabPaneSeed()
														 .openDevice(deviceLocalId, item);
					}
				}
				// Overridden nodes are dimmed, offer no ✕ button and show dashes, which buildCard
				// renders with the muted time style.
				card = buildCard("#" + stepNumber, icon + " " + title, body,
								 true, false,
								 openAction,
								 "—", "—");
			} else {
				// Reached by nodes after the origin, overridden nodes without a resolvable device,
				// and every node when there is no origin; the root gets the "no profile" text.
				Label emptyMsg = new Label(
						isRoot ? nodeNoProfileText.get() : nodeNotSetText.get());
				emptyMsg.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
				emptyMsg.setStyle("-fx-font-size: 11px;");
				body.getChildren().add(emptyMsg);

				Button pick = new Button(ctaPickText.get());
				pick.getStyleClass().add("tc-cta-link");
				pick.setMinWidth(Region.USE_PREF_SIZE);
				// The handler captures this chain node, so the dialog attaches a device of the
				// selected item's type to that node rather than to the selected item.
				pick.setOnAction(e -> attachDevice(chainItem, item.getType()));
				body.getChildren().add(pick);

				card = buildCard("#" + stepNumber, icon + " " + title, body,
								 true, false, null,
								 "—", "—");
			}

			appendNode(card);
		}

		// ── Final: correction result ──
		appendArrow();
		// The corrected start is the same value shown in the active card's footer.
		long finUtc = item.getDateTime().getStartTimeUtc();
		VBox finBody = new VBox(4);
		Label finZone = new Label(zoneId);
		finZone.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
		finZone.setStyle("-fx-font-size: 11px;");
		finBody.getChildren().add(finZone);
		String finAppliedTpl;
		if (deviceOrigin == null) {
			finAppliedTpl = finAppliedSystemText.get();
		} else {
			// Параметры шаблона: {0} – номер узла, {1} – название узла.
			int stepNumberForFin = originIdx >= 0 ? originIdx + 1 : 1;
			// {0} is the one-based origin position, for example originIdx 2 shows 3; an origin
			// missing from the chain (index -1) is shown as 1.
			finAppliedTpl = MessageFormat.format(finAppliedText.get(),
												stepNumberForFin, sourceTitle(deviceOrigin));
		}
		Label finApplied = new Label(finAppliedTpl);
		finApplied.getStyleClass().add("tc-text-success");
		finApplied.setStyle("-fx-font-size: 11px;");
		finBody.getChildren().add(finApplied);

		appendNode(buildCard("#FIN", "👤 " + finTitleText.get(), finBody,
							 false, true, null,
							 "result:", formatTime(finUtc, zoneId)));
	}

	/**
	 * Builds the same raw-step card that renderTree assembles inline as step 0.
	 */
	private Node buildRawRow(long rawUtc, String zoneId) {
		VBox body = new VBox(2);
		Label hint = new Label(stepZeroHintText.get());
		hint.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
		hint.setStyle("-fx-font-size: 11px;");
		body.getChildren().add(hint);
		return buildCard("#0", "❓ " + stepZeroText.get(),
				body, true, false, null, "raw (as UTC):", formatTime(rawUtc, zoneId));
	}

	/**
	 * Same result card as the end of renderTree: system text when origin is null, otherwise the
	 * template filled with origin position and title, with the -1 index shown as 1.
	 */
	private Node buildFinRow(SourceNode item, String zoneId, SourceNode origin, int originIdx) {
		long finUtc = item.getDateTime().getStartTimeUtc();
		VBox body = new VBox(4);
		Label zone = new Label(zoneId);
		zone.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
		zone.setStyle("-fx-font-size: 11px;");
		body.getChildren().add(zone);
		String tpl;
		if (origin == null) {
			tpl = finAppliedSystemText.get();
		} else {
			// Параметры шаблона: {0} – номер узла, {1} – название узла.
			int display = originIdx >= 0 ? originIdx + 1 : 1;
			tpl = MessageFormat.format(finAppliedText.get(), display, sourceTitle(origin));
		}
		Label applied = new Label(tpl);
		applied.getStyleClass().add("tc-text-success");
		applied.setStyle("-fx-font-size: 11px;");
		body.getChildren().add(applied);
		return buildCard("#FIN", "👤 " + finTitleText.get(), body,
				false, true, null, "result:", formatTime(finUtc, zoneId));
	}

	/**
	 * Per-node card with the same three outcomes as the loop in renderTree. item is the chain
	 * node, while current is the selected source whose type, device and start time drive the
	 * active and overridden cases.
	 */
	private Node buildSourceRow(SourceNode item, SourceNode current,
	                             int stepNumber, boolean active,
	                             boolean overridden, String zoneId) {
		String icon = iconFor(item);
		String title = sourceTitle(item);
		boolean isRoot = item instanceof RootFolderSource;

		VBox body = new VBox(4);
		if (active) {
			final Device device = current.getDateTime().getDevice();
			Label deviceTitle = new Label("📱 " + device.getTitle().get());
			deviceTitle.getStyleClass().add("tc-text-primary");
			deviceTitle.setStyle("-fx-font-size: 12px;");
			body.getChildren().add(deviceTitle);

			Label note = new Label(nodeActiveText.get());
			note.getStyleClass().add("tc-text-success");
			note.setStyle("-fx-font-size: 11px;");
			body.getChildren().add(note);

			String tzId = device.getSetupTime().getTimeZoneId().get();
			long offset = device.getSetupTime().getOffset().get();
			Label tzLabel = new Label("tz: " + tzId + " · offset: " + formatOffset(offset));
			tzLabel.getStyleClass().add("tc-text-tertiary");
			tzLabel.setStyle("-fx-font-size: 10px;");
			body.getChildren().add(tzLabel);

			long activeUtc = current.getDateTime().getStartTimeUtc();
			return buildCard("#" + stepNumber, icon + " " + title, body,
							 false, true,
							 () -> {
								 long localId = device.getLocalId();
								 if (localId > 0) {
									 MainWindow.getInstance()
											   .getTabPaneManager()
											   .getTabPaneSeed()
											   .openDevice(localId, current);
								 }
							 },
							 () -> registerDevice(item, current.getType()),
							 "UTC:", formatTime(activeUtc, zoneId));
		}

		boolean available = overridden
				&& item.getDeviceIdByType(current.getType()) != null
				&& isDeviceAvailable(item, current.getType());
		if (available) {
			Long deviceId = item.getDeviceIdByType(current.getType());
			Device device = deviceId == null
					? null
					: ((ProjectItem) item).getProject().getDeviceManager().findDeviceByLocalId(deviceId);
			if (device != null) {
				Label deviceTitle = new Label("📱 " + device.getTitle().get());
				deviceTitle.getStyleClass().add("tc-text-primary");
				deviceTitle.setStyle("-fx-font-size: 12px;");
				body.getChildren().add(deviceTitle);
			}
			Label note = new Label(nodeOverriddenText.get());
			note.getStyleClass().addAll("tc-text-warning", "tc-italic");
			note.setStyle("-fx-font-size: 11px;");
			body.getChildren().add(note);
			if (device != null) {
				String tzId = device.getSetupTime().getTimeZoneId().get();
				long offset = device.getSetupTime().getOffset().get();
				Label tzLabel = new Label("tz: " + tzId + " · offset: " + formatOffset(offset));
				tzLabel.getStyleClass().add("tc-text-tertiary");
				tzLabel.setStyle("-fx-font-size: 10px;");
				body.getChildren().add(tzLabel);
			}
			Runnable openAction = null;
			if (device != null) {
				long deviceLocalId = device.getLocalId();
				if (deviceLocalId > 0) {
					openAction = () -> MainWindow.getInstance()
													 .getTabPaneManager()
													 .getTabPaneSeed()
													 .openDevice(deviceLocalId, current);
				}
			}
			return buildCard("#" + stepNumber, icon + " " + title, body,
							 true, false, openAction, "—", "—");
		}

		Label emptyMsg = new Label(
				isRoot ? nodeNoProfileText.get() : nodeNotSetText.get());
		emptyMsg.getStyleClass().addAll("tc-text-tertiary", "tc-italic");
		emptyMsg.setStyle("-fx-font-size: 11px;");
		body.getChildren().add(emptyMsg);

		Button pick = new Button(ctaPickText.get());
		pick.getStyleClass().add("tc-cta-link");
		pick.setMinWidth(Region.USE_PREF_SIZE);
		pick.setOnAction(e -> attachDevice(item, current.getType()));
		body.getChildren().add(pick);

		return buildCard("#" + stepNumber, icon + " " + title, body,
						 true, false, null, "—", "—");
	}

	/**
	 * True only when the node has a device id for this type and the node's project still knows a
	 * device with that local id; a stale id yields false.
	 */
	private static boolean isDeviceAvailable(SourceNode item, SourceType type) {
		Long id = item.getDeviceIdByType(type);
		if (id == null) {
			return false;
		}
		return ((ProjectItem) item).getProject().getDeviceManager().findDeviceByLocalId(id) != null;
	}

	/* -------------------------------------------------------------------- */
	/* Helpers                                                                */

	private static String iconFor(SourceNode item) {
		// Chosen by runtime type with the root checked first; anything that is neither root nor
		// folder gets the file icon.
		if (item instanceof RootFolderSource) {
			return "🏠";
		}
		if (item instanceof FolderSource) {
			return "📁";
		}
		return "📄";
	}

	/**
	 * The root node shows a localized label instead of its own title; other nodes use getTitle.
	 */
	private String sourceTitle(SourceNode item) {
		if (item instanceof RootFolderSource) {
			return nodeRootText.get();
		}
		return item.getTitle();
	}

	private static void attachDevice(SourceNode item, SourceType type) {
		// Opens the attach flow for the node's project, restricted to the given source type.
		AttachDeviceDialog.attachDeviceOfType(((ProjectItem) item).getProject(), item, type);
	}

	/**
	 * Used as the ✕ handler: it asks the node's project device manager to unlink the node's device
	 * of the given type, which it does rather than registering anything.
	 */
	private static void registerDevice(SourceNode item, SourceType type) {
		((ProjectItem) item).getProject().getDeviceManager().unlinkSourceOfType(item, type);
	}

	private static Node buildCard(String stepLabel, String title,
									 Node body,
    								 boolean overridden, boolean active,
									 Runnable openTimeline,
									 String tzLabel, String timeLabel) {
		// Passing null for onRemoveDevice means cards built through this overload never get the ✕
		// button.
		return buildCard(stepLabel, title, body, overridden, active,
				openTimeline, null, tzLabel, timeLabel);
	}

	/**
	 * Карточка строки цепи. Структура:
	 * <ul>
	 *   <li>заголовок: бейдж &#9472; название &#9472; (кнопка-удаление привязки, опц.) (кнопка «открыть таймлайн», опц.);</li>
	 *   <li>тело: произвольный Node с содержимым;</li>
	 *   <li>разделитель;</li>
	 *   <li>нижняя строка: метка таймзоны (слева), время коррекции (справа).</li>
	 * </ul>
	 * Вариант активной строки выделяет карточку и бейдж.
	 *
	 * @param onRemoveDevice обработчик клика по кнопке удалить (отвязать устройство).
	 */
	private static Node buildCard(String stepLabel, String title,
									 Node body,
	                                 boolean overridden, boolean active,
									 Runnable openTimeline,
									 Runnable onRemoveDevice,
									 String tzLabel, String timeLabel) {
		// The active and overridden flags are independent: active switches card and badge style
		// classes, overridden only lowers opacity, so a card can carry both.
		VBox card = new VBox(6);
		card.setPadding(new Insets(10, 12, 10, 12));
		card.getStyleClass().add(active ? "tc-card-active" : "tc-card");
		if (overridden) {
			card.setOpacity(0.65);
		}

		// header row
		HBox head = new HBox(8);
		head.setAlignment(Pos.CENTER_LEFT);
		Label badge = new Label(stepLabel);
		badge.getStyleClass().add(active ? "tc-badge-active" : "tc-badge");
		Label t = new Label(title);
		t.getStyleClass().add("tc-title");
		Region space = new Region();
		// The growing spacer pushes the optional buttons to the right edge; ✕ is added before ↗,
		// so when both exist ↗ sits rightmost.
		HBox.setHgrow(space, Priority.ALWAYS);
		head.getChildren().addAll(badge, t, space);
		if (onRemoveDevice != null) {
			Button remove = new Button("✕");
			remove.getStyleClass().addAll("tc-icon-btn", "tc-icon-btn-danger");
			remove.setMinWidth(Region.USE_PREF_SIZE);
			remove.setOnAction(e -> onRemoveDevice.run());
			head.getChildren().add(remove);
		}
		if (openTimeline != null) {
			Button go = new Button("↗");
			go.getStyleClass().addAll("tc-icon-btn", "tc-icon-btn-accent");
			go.setMinWidth(Region.USE_PREF_SIZE);
			go.setOnAction(e -> openTimeline.run());
			head.getChildren().add(go);
		}
		card.getChildren().add(head);

		// body
		if (body != null) {
			// A null body leaves the card with header, divider and footer only.
			card.getChildren().add(body);
		}

		// divider
		Region div = new Region();
		div.getStyleClass().add("tc-divider");
		// Fixed one-pixel height so the divider stays a thin line regardless of layout pressure.
		div.setMinHeight(1);
		div.setPrefHeight(1);
		card.getChildren().add(div);

		// footer row: tz label + time label
		HBox foot = new HBox(8);
		foot.setAlignment(Pos.CENTER_LEFT);
		Label tzLbl = new Label(tzLabel);
		tzLbl.getStyleClass().add("tc-text-tertiary");
		tzLbl.setStyle("-fx-font-size: 10px;");
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Label timeLbl = new Label(timeLabel);
		// Only the exact dash string gets the muted style; any formatted time, or any other text,
		// gets the regular time style.
		boolean isEmptyDate = "—".equals(timeLabel);
		timeLbl.getStyleClass().add(isEmptyDate ? "tc-time-muted" : "tc-time");
		foot.getChildren().addAll(tzLbl, spacer, timeLbl);
		card.getChildren().add(foot);

		return card;
	}

	private void appendNode(Node node) {
		// Null nodes are skipped so callers may pass a missing card without checks.
		if (node != null) {
			content.getChildren().add(node);
		}
	}

	private void appendArrow() {
		Label arrow = new Label("↓");
		// Unbounded max width lets the label span the content box so the centred arrow lines up
		// under the cards.
		arrow.setMaxWidth(Double.MAX_VALUE);
		arrow.setAlignment(Pos.CENTER);
		arrow.getStyleClass().add("tc-arrow");
		content.getChildren().add(arrow);
	}

	/**
	 * ZoneId.of throws for an unknown id. Example: 0 ms in "UTC" gives "1970-01-01 00:00:00"; HH
	 * is the 24-hour clock and milliseconds are dropped.
	 */
	private static String formatTime(long utcMillis, String zoneId) {
		ZonedDateTime dt = ZonedDateTime.ofInstant(
				Instant.ofEpochMilli(utcMillis), ZoneId.of(zoneId));
		return dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Works on the absolute value and prefixes the sign. Example: -19800000 ms gives h=5,
	 * m=330%60=30, s=0, so "-05:30:00"; zero gives "+00:00:00", and hours are not wrapped, so 25 h
	 * prints "+25:00:00".
	 */
	private static String formatOffset(long millis) {
		long abs = Math.abs(millis);
		long h = abs / (60 * 60 * 1000L);
		long m = (abs / (60 * 1000L)) % 60;
		long s = (abs / 1000L) % 60;
		char sign = millis < 0 ? '-' : '+';
		return String.format("%c%02d:%02d:%02d", sign, h, m, s);
	}

	/**
	 * A page holding a source wins. For a mixel page whose display is a MixelController, the
	 * selected unit's source is preferred, then the player's source; every other case returns
	 * null, which renderTree shows as the placeholder.
	 */
	private static SourceNode currentSource() {
		IdentifiedPage main = MainWindow.getInstance().getPageSeedSelected();
		if (main instanceof SourceHolder) {
			return ((SourceHolder) main).getSource();
		}
		if (main instanceof MixelHost) {
			DisplayPage display = ((MixelHost) main).getDisplayGroup();
			if (display instanceof MixelController) {
				MixelController controller = (MixelController) display;
				// The selected item must be a UnitItem, otherwise the cast throws; a null
				// selection passes the cast and falls through to the player.
				UnitItem selected = (UnitItem) controller.selectedItemProperty().get();
				VisibleUnit unit;
				SourceNode source;
				if (selected != null
						&& (unit = selected.getUnit()) instanceof SourceElement
						&& (source = ((SourceElement) unit).getSource()) != null) {
					return source;
				}
				// A selection whose unit is not a SourceElement, or whose source is null, also
				// reaches this player fallback.
				if (controller.getPlayer() != null) {
					return controller.getPlayer().getSource();
				}
			}
		}
		return null;
	}
}
