/*
 * Drives the foundation (skin toner) editing panel. The user picks a brand palette from a color
 * grid, sets its strength with an intensity seek bar, and fine-tunes colors in a color picker.
 * Each choice is written into the edit session as a ColorState, and a Stylist task then renders
 * it. SKU events (series changes, templates, session-state events) all feed applySkuState, which
 * rebuilds the adapter and loads palettes in the background only when the SKU metadata differs
 * from selectedSkuMetadata, then picks the none item or a color item. Adapter position 0 is the
 * "none" item throughout, and clearing selectedSkuMetadata forces the next applySkuState to reload
 * palettes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import w.dialogs.BusyIndicatorDialog;

public class FoundationPanel extends EditingSessionPanel {

	// Skin Toner的Intensity預設值是20
	public static final SkuUnit.Selection DEFAULT_SELECTION = new SkuUnit.Selection.Builder().setIntensity(20).build();

	/**
	 * Shared with skuEventListener as the primary SKU panel; its current metadata is compared
	 * against selectedSkuMetadata to decide whether palettes must be reloaded.
	 */
	SkuUnit skuUnit;
	private SkuItemBinder skuItemBinder;
	/**
	 * Replaced with a new instance each time a different SKU is loaded, so it stays null until the
	 * first applySkuState runs; position 0 holds the none item.
	 */
	private FaceFoundationAdapter adapter;
	private RecyclerView colorRecycler;
	private SeekBarUnit intensitySeekBar;
	/**
	 * Bubble hint unit: hidden whenever the none item is selected, otherwise updated with the
	 * metadata of the shown SKU.
	 */
	private FoundationBubbleUnit helper;
	/**
	 * Metadata of the SKU whose palettes are bound to colorRecycler; null means nothing is bound,
	 * so the next applySkuState rebuilds the adapter and reloads.
	 */
	private SkuMetadata selectedSkuMetadata;

	/**
	 * While enabled, its first color takes the place of the palette's own color in
	 * applyCurrentSelection.
	 */
	private ColorPickerUnit colorPicker;

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.SKIN_TONER;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.panel_face_foundation, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews must run first: it creates intensitySeekBar and skuUnit, which initColorPicker
		// wires into the picker and its presenter.
		initViews();
		initColorPicker();
	}

	/**
	 * Returned by getSkuEventListener; logs a foundation click event when the panel opens and
	 * exposes skuUnit as the primary panel.
	 */
	private final SkuPanel.SkuEventListener skuEventListener = new EditingSessionPanel.SkuPanelBinding() {
		@Override
		public void onPanelOpened() {
			new ClickEventLogger(YMKFeatures.EventFeature.Foundation).send();
		}

		@Override
		public SkuUnit getPrimarySkuPanel() {
			return skuUnit;
		}
	};

	private void initColorPicker() {
		// Shows and hides the stored colors while the user holds the compare control.
		final ColorPickerUnit.CompareHandler editCompareHandler = new ColorPickerUnit.CompareHandler(this);

		colorPicker = ColorPickerUnit.create(this, new ColorPickerPresenter<ColorPrimitive>() {

			@Override
			public void onColorsChanged(List<ColorPrimitive> colors) {
				// Re-renders immediately with execute and refresh on; modified is false, so
				// applyPaletteState resets the intensity mode to NORMAL.
				applyCurrentSelection(true, true, false);
			}

			@Override
			public Completable onApply() {
				final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette();
				// Flags the selected palette's SKU and palette guid as applied before the template
				// is rebuilt.
				ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getPaletteGuid());
				return buildApplyCompletable();
			}

			@Override
			public void onOpen() {
				// Captures the session's current colors into ColorPickerStore before editing
				// starts, giving onReset a baseline to return to.
				saveColorsToSession();
			}

			@Override
			public void onEdited() {
				adapter.refresh();
			}

			@Override
			public void onReset() {
				final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette();
				final DataEditCenter dataEditCenter = buildDataEditCenter();
				// The state is the session state, replaced by stored colors when the store has an
				// entry for the palette; if neither yields colors, reset does nothing.
				final DataEditCenter.ColorState colorState = dataEditCenter.getState();
				final List<ColorPrimitive> colors = colorState.getColors();

				if (CollectionUtils.isEmpty(colors)) {
					return;
				}

				// The picker shows the baseline colors before the template is rebuilt.
				updateColorPicker(colorState);

				final BusySession busy = newBusySession();
				ColorPickerHelper.getInstance().markReset(palette.getSkuGuid(), palette.getPaletteGuid());
				// buildApplyCompletable runs right away and syncs the seek bar and selected item.
				// Once the template completes on the main thread, the first baseline color goes
				// into the session and onColorsChanged re-renders. The busy session closes on
				// success or error.
				addDisposable(buildApplyCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(busy::close).subscribe(() -> applyPalette(palette, colors), this::logResetError));
			}

			private void applyPalette(final SkuUnit.Palette palette, final List<ColorPrimitive> colors) throws Exception {
				// colors.get(0) cannot fail here, because onReset returned early when the list was
				// empty; keepPreviousIntensityState is true, so the session's intensity mode is
				// kept.
				applyPaletteState(palette, colors.get(0), true);
				onColorsChanged(colors);
			}

			private void logResetError(final Throwable e) throws Exception {
				Log.error("FaceFoundationPanel", "[onReset] failed.", e);
			}

			@Override
			public void onOpenCamera() {
				// The camera activity receives the feature type, the current SKU's guid and the
				// selected palette's guid as extras, and the back-target flag set to true.
				final PalettePrimitive palettePrimitive = (PalettePrimitive) ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette().getData();

				startActivity(new Intent(getContext(), CameraActivity.class)
					.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
					.putExtra("SkuType", getBeautyMode().getFeatureType().toString())
					.putExtra("SkuGuid", skuUnit.getSkuMetadata().getGuid())
					.putExtra("SkuItemGuid", palettePrimitive.getGuid())
					.putExtra("PaletteGuid", palettePrimitive.getGuid()));
			}

			@Override
			public void onCompareStart() {
				// The comparison is built from the stored colors, not the live picker colors.
				editCompareHandler.show(colorPicker, buildDataEditCenter());
			}

			@Override
			public void onCompareEnd() {
				editCompareHandler.hide(colorPicker);
			}

			// Brings the UI in line with the picker before building the template. The seek bar
			// takes the intensity of the picker's selected color, and the selected grid item gets
			// the picker colors and is redrawn. The template is then created from the palette
			// data, session type and beauty mode.
			Completable buildApplyCompletable() {
				intensitySeekBar.setProgress(((ColorPrimitive) colorPicker.getColors().get(colorPicker.getSelectedIndex())).getIntensity());

				if (adapter.hasSelectedItem()) {
					((ColorAdapter.ColorItem) adapter.getSelectedItem()).setColors(colorPicker.getColors());
					adapter.refreshItem(adapter.getSelectedPosition());
				}

				return PanelDataCenter.createTemplate(
					(PalettePrimitive) ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette().getData(),
					getEditSession().getSessionType(),
					getBeautyMode()
				);
			}

			// Built fresh from the edit session on each call. Stored colors under the DEFAULT
			// palette-kind key replace the state's colors, and the first one sets the overall
			// intensity. If the store has nothing for the palette, the session state is returned
			// as is.
			DataEditCenter buildDataEditCenter() {
				PalettePrimitive palette = (PalettePrimitive) ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette().getData();

				DataEditCenter dataEditCenter = new DataEditCenter(getEditSession());
				List<ColorPrimitive> colors = ColorPickerStore.getInstance().getColors(palette.getGuid(), String.valueOf(YMKPrimitiveData.PaletteKind.DEFAULT.getValue()));
				if (!CollectionUtils.isEmpty(colors)) {
					DataEditCenter.ColorState colorState = dataEditCenter.getState();
					colorState.setColors(colors);
					colorState.setIntensity(colors.get(0).getIntensity());
					dataEditCenter.setState(colorState);
				}
				return dataEditCenter;
			}

			// Saves only when no entry exists for the palette guid, so a later open does not
			// overwrite the baseline. Before saving, each color gets the editor's overall
			// intensity cast to int; for example 35.8 becomes 35.
			void saveColorsToSession() {
				DataEditCenter.DataEditor dataEditor = getEditSession().getState();

				if (dataEditor == null) {
					return;
				}

				boolean exist =
					ColorPickerStore.getInstance().contains(dataEditor.getPaletteGuid(), String.valueOf(YMKPrimitiveData.PaletteKind.DEFAULT.getValue()));
				if (!exist) {
					List<ColorPrimitive> colors = dataEditor.getColors();
					for (ColorPrimitive color : colors) {
						color.setIntensity((int) dataEditor.getIntensity());
					}
					ColorPickerStore.Entry request = new ColorPickerStore.Entry.Builder()
						.setBeautyMode(getBeautyMode())
						.setPaletteGuid(dataEditor.getPaletteGuid())
						.setPatternGuid(String.valueOf(YMKPrimitiveData.PaletteKind.DEFAULT.getValue()))
						.setColors(colors)
						.build();
					ColorPickerStore.getInstance().save(request);
				}
			}
		});

		// Picker intensity edits drive the same seek bar the SKU unit uses.
		colorPicker.setSeekBars(intensitySeekBar);

		// An existing session state is reflected in the picker as soon as the panel opens.
		if (getEditSession().getState() != null) {
			updateColorPicker(getEditSession().getState());
		}
	}

	private void updateColorPicker(final DataEditCenter.ColorState colorState) {
		// Controls are disabled when there are no colors or the state belongs to NO_SKU_METADATA,
		// which applyPaletteState sets for the none item.
		if (CollectionUtils.isEmpty(colorState.getColors()) || colorState.getSkuMetadata() == SkuManager2.NO_SKU_METADATA) {
			colorPicker.setControlsEnabled(false);
		} else {
			colorPicker.setColors(colorState.getColors());
			colorPicker.setControlsEnabled(true);
		}
	}

	private void initViews() {
		colorRecycler = (RecyclerView) findChildView(R.id.colorGridView);
		// With no item animator, refreshItem and selection changes redraw items without change
		// animations.
		colorRecycler.setItemAnimator(null);

		intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
			@Override
			protected void onProgressChanged(int progress, boolean fromUser, boolean fromDrag) {
				// Programmatic setProgress calls from the selection code are ignored here. During
				// a drag, refresh is false, so only the apply step runs without render or update.
				// The release runs the full refresh. modified is true, so the current intensity
				// mode is kept.
				if (fromUser) {
					finishEditingEvent();
					applyCurrentSelection(false, !fromDrag, true);
				}
			}
		};
		// Revert task built from an edit view unit that shows the processing busy text.
		intensitySeekBar.setRevertTask(UnitFactory.createEditViewUnit(this)
			.setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
			.apply());

		skuUnit = new SkuUnit.Builder(this)
			.setSeriesListener(new SkuUnit.SeriesChangeListener() {
				@Override
				public void onSeriesChange(SkuUnit unit, SkuMetadata skuSeries, boolean fromUser) {
					// Records the before state, then applies with invalid true and no
					// DataEditCenter, so the seek bar is not restored from the session. The picker
					// then learns the new SKU guid.
					applySkuBeforeState(unit);
					applySkuState(true, false, null, FinishCallback.NO_OP);
					colorPicker.setSkuId(skuSeries.getGuid());
				}
			})
			.addSeekBar(0, intensitySeekBar)
			.prepare()
			.build();

		skuItemBinder = new SkuItemBinder(skuUnit.getPanel());
		helper = new FoundationBubbleUnit(this);
	}

	/**
	 * When invalid is false and a DataEditCenter is given, the seek bar first takes the intensity
	 * of the SKIN_TONER editor's color. A reload happens whenever the SKU metadata differs from
	 * selectedSkuMetadata, including after it was cleared to null. The callback runs after
	 * updateSelection: at once with no reload, or after the palettes load successfully.
	 */
	private void applySkuState(final boolean invalid, final boolean refreshAdapter, final DataEditCenter dataEditCenter, final FinishCallback callback) {

		if (!invalid && dataEditCenter != null) {
			DataEditCenter.DataEditor dataEditor = dataEditCenter.getEditor(BeautyMode.SKIN_TONER);
			if (dataEditor != null) {
				intensitySeekBar.setProgress(getIntensityValue(dataEditor));
			}
		}

		final SkuMetadata skuMetadata = skuUnit.getSkuMetadata();
		final boolean reloadPalette = !SkuMetadata.isSame(selectedSkuMetadata, skuMetadata);
		if (reloadPalette) {
			adapter = new FaceFoundationAdapter(getActivity());
			adapter.setOnTriggerListener(FaceFoundationAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
				@Override
				public boolean onTrigger(HolderTypeFactory.TriggerEvent holder) {
					helper.hideAll();
					// Tapping the already-selected none item only hides the bubble; a different
					// position is selected with reloadParams true.
					if (holder.getPosition() != adapter.getSelectedPosition()) {
						finishEditingEvent();
						selectNoneItem(holder.getPosition(), false, true);
					}
					return true;
				}
			});
			adapter.setOnTriggerListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
				@Override
				public boolean onTrigger(HolderTypeFactory.TriggerEvent holder) {
					// Color taps are rejected until palettes are bound and selectedSkuMetadata is
					// set.
					if (selectedSkuMetadata == null) {
						return false;
					}
					helper.update(selectedSkuMetadata);
					if (holder.getPosition() != adapter.getSelectedPosition()) {
						finishEditingEvent();
						selectColorItem(holder.getPosition(), false, true);
					}
					return true;
				}
			});

			// The busy session stays open while palettes load and is closed by
			// UnitClosingCallback.onComplete.
			FutureUtils.addCallback(loadPalettes(), new UnitClosingCallback<List<SkuUnit.Palette>>(newBusySession()) {
				@Override
				public void onSuccess(final List<SkuUnit.Palette> palettes) {
					applyPalettes(palettes);
				}

				public void applyPalettes(final List<SkuUnit.Palette> palettes) {
					adapter.setPalettes(skuUnit.getPalettes());
					colorRecycler.setAdapter(skuItemBinder.bind(adapter));
					// This is assigned only after the adapter is bound, so a tap in the color
					// listener cannot call helper.update with metadata from a series that is still
					// loading.
					selectedSkuMetadata = skuMetadata;
					updateSelection(invalid, refreshAdapter, dataEditCenter);
					callback.onFinished();
				}
			});
		} else {
			updateSelection(invalid, refreshAdapter, dataEditCenter);
			callback.onFinished();
		}
	}

	/**
	 * Lets applySkuState report completion whether it finished at once or after an asynchronous
	 * palette load.
	 */
	private interface FinishCallback {
		void onFinished();

		FinishCallback NO_OP = new FinishCallback() {
			@Override
			public void onFinished() {
			}
		};
	}

	/**
	 * hasEditing is true only when the session state's intensity mode is editing. The none item is
	 * chosen only when refreshAdapter is set and there is no state. Otherwise the position of the
	 * SKU unit's selected id is used, and NO_POSITION falls back to index 0.
	 */
	private void updateSelection(final boolean invalid, final boolean refreshAdapter, final DataEditCenter dataEditCenter) {
		final boolean hasEditing = dataEditCenter != null && dataEditCenter.getState() != null && dataEditCenter.getState().getIntensityMode()
			.isEditing();

		if (refreshAdapter && (dataEditCenter == null || dataEditCenter.getState() == null)) {
			selectNoneItem(0, hasEditing, invalid);
		} else {
			int position = adapter.findPosition(skuUnit.getSelectedSkuId());
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			if (position >= 0) {
				selectColorItem(position, hasEditing, invalid);
			}
		}

		// The bubble follows the final selection: hidden for none, otherwise updated with the
		// bound SKU.
		if (isNoneSelected()) {
			helper.hideAll();
		} else {
			helper.update(selectedSkuMetadata);
		}
	}

	@Override
	protected Completable applyTemplate(TemplateItem template) {
		// applySkuPanelAction emits whether the template made the SKU state invalid; that flag
		// decides whether session intensity is restored.
		return applySkuPanelAction(skuUnit).flatMapCompletable(this::applyAndRefresh);
	}

	private CompletableSource applyAndRefresh(final Boolean invalid) throws Exception {
		// The edit session is the data source, so a valid template restores its stored intensity
		// on the seek bar; refreshFromSku runs once selection finishes.
		applySkuState(invalid, false, getEditSession(), this::refreshFromSku);
		return Completable.complete();
	}

	private void refreshFromSku() {
		// Runs after selection settles: the picker gets the SKU guid, the before state is
		// recorded, and the seek bar is released and hidden if none is selected.
		colorPicker.setSkuId(skuUnit.getSkuMetadata().getGuid());
		applySkuBeforeState(skuUnit);
		if (isNoneSelected()) {
			releaseAndHideSeekBar();
		}
	}

	private ListenableFuture<List<SkuUnit.Palette>> loadPalettes() {
		// Wraps a BackgroundTask in a SettableFuture so callers can attach FutureUtils callbacks;
		// errors are logged and passed on via setException.
		final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();
		new BackgroundTask<Void, Void, List<SkuUnit.Palette>>() {
			@Override
			protected List<SkuUnit.Palette> doInBackground(final Void... params) throws Throwable {
				return skuUnit.getPalettes();
			}
		}.execute(new BackgroundTask.Callback<List<SkuUnit.Palette>>() {
			@Override
			public void onResult(final BackgroundTask<?, ?, List<SkuUnit.Palette>> job, final List<SkuUnit.Palette> palettes) {
				future.set(palettes);
			}

			@Override
			public void onError(final BackgroundTask<?, ?, List<SkuUnit.Palette>> job, final Throwable error) throws Throwable {
				Log.error("FaceFoundationPanel", "getPalettes", error);
				future.setException(error);
			}
		});
		return future;
	}

	private boolean isNoneSelected() {
		return adapter.getSelectedPosition() == 0;
	}

	private void selectColorItem(final int position, final boolean editing, final boolean reloadParams) {
		// Invalid positions are ignored entirely, including the scroll.
		if (adapter.isValidPosition(position)) {
			adapter.setSelected(position, editing);
			skuUnit.setBrandPalette(((ColorAdapter.ColorItem) adapter.getItem3(position)).getPalette());
			if (reloadParams) {
				// Applies DEFAULT_SELECTION to the SKU unit and puts the intensity it returns on
				// the seek bar before applying, so a newly picked color starts from the default
				// strength.
				intensitySeekBar.setProgress(skuUnit.applySelection(DEFAULT_SELECTION).getIntensity());
				applyCurrentSelection(true, true, editing);
			}
			RecyclerViewScrollHelper.scrollToPosition(colorRecycler, position);
		}
	}

	private void selectNoneItem(final int position, final boolean editing, final boolean reloadParams) {
		adapter.isValidPosition(position);
		adapter.setSelected(position, editing);
		// Clears the SKU selection, optionally re-applies, scrolls, then releases the panel and
		// hides the seek bar, since the none item has nothing to adjust.
		skuUnit.resetSelection();
		if (reloadParams) {
			applyCurrentSelection(true, true, editing);
		}
		RecyclerViewScrollHelper.scrollToPosition(colorRecycler, position);
		releaseAndHideSeekBar();
	}

	private void releaseAndHideSeekBar() {
		releasePanel();
		intensitySeekBar.setVisibilityState(View.INVISIBLE);
	}

	@Override
	protected void onTaskCancelled() {
		// Clearing the marker forces applySkuState to rebuild the adapter and reload palettes from
		// a state without session data.
		selectedSkuMetadata = null;
		applySkuState(false, false, null, FinishCallback.NO_OP);
	}

	@Override
	public void onImageStateChanged(ImageStateChangedEvent e) {
		super.onImageStateChanged(e);
		final SessionState sessionState = e.getSessionState();
		// The session state is applied only when e.isStateChanged() is true.
		if (!e.isStateChanged()) {
			return;
		}
		// Applies the new session state to the SKU unit, then refreshes the panel; errors go to
		// RxJava's default error consumer.
		addDisposable(skuUnit.applySessionState(sessionState)
			.subscribe(() -> refreshForSession(sessionState), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
	}

	private void refreshForSession(final SessionState sessionState) throws Exception {
		applySkuBeforeState(skuUnit);
		// refreshAdapter is true, so a session with no state selects the none item.
		applySkuState(false, true, sessionState.getDataEditCenter(), FinishCallback.NO_OP);
	}

	@Override
	public void onDestroyView() {
		// Cleared so a recreated view reloads palettes instead of treating them as bound.
		selectedSkuMetadata = null;
		super.onDestroyView();
	}

	/** The bubble unit has let go of its hint; the shown SKU is looked up again and its palettes reloaded. */
	void onUnitReleased() {
		selectedSkuMetadata = null;
		applySkuState(false, false, null, FinishCallback.NO_OP);
	}

	private static int getIntensityValue(final DataEditCenter.DataEditor dataEditor) {
		return dataEditor.getColor().getIntensity();
	}

	private void applyCurrentSelection(final boolean execute, final boolean refresh, final boolean modified) {
		// Position 0 is the none item. For example, with the seek bar at 40 and item 3 selected,
		// the session gets a copy of item 3's first palette color with intensity 40. The none item
		// instead writes Palette.EMPTY with color 0 at intensity 0.
		final int justSelectedPosition = adapter.getSelectedPosition();
		final SkuUnit.Palette noneItemSelection;
		final ColorPrimitive colorPrimitive;
		if (justSelectedPosition > 0) {
			noneItemSelection = ((ColorAdapter.ColorItem) adapter.getItem3(justSelectedPosition)).getPalette();

			List<ColorPrimitive> colorList = PanelDataCenter.getColors((PalettePrimitive) noneItemSelection.getData());
			colorPrimitive = new ColorPrimitive(colorList.get(0));
			colorPrimitive.setIntensity(intensitySeekBar.getProgress());
		} else {
			noneItemSelection = SkuUnit.Palette.EMPTY;
			colorPrimitive = new ColorPrimitive(0);
			colorPrimitive.setIntensity(0);
		}
		applySkuBeforeState(skuUnit);
		// An enabled picker overrides the palette: its first color is copied with its own
		// intensity, so the seek bar value is not used on this path.
		if (colorPicker.isEnabled()) {
			ColorPrimitive color = new ColorPrimitive((ColorPrimitive) colorPicker.getColors().get(0));
			color.setIntensity(((ColorPrimitive) colorPicker.getColors().get(0)).getIntensity());
			applyPaletteState(noneItemSelection, color, modified);
		} else {
			applyPaletteState(noneItemSelection, colorPrimitive, modified);
			// After writing the state, the picker is refreshed from it; a none selection carries
			// NO_SKU_METADATA, so the picker is disabled.
			DataEditCenter.ColorState state = getEditSession().getState();
			updateColorPicker(state);
		}
		// refresh chooses render, apply and update with the Stylist refresh callback; otherwise
		// apply only with no callback. execute decides whether the task runs.
		final BeautifierTaskInfo taskInfo = (refresh
			? BeautifierTaskInfo
			.builder()
			.withRender()
			.withApply()
			.withUpdate()
			.build()
			: BeautifierTaskInfo.builder()
			.withApply()
			.build());
		applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo)
			.setCallback(refresh ? Stylist.getInstance().refreshCallback : null)
			.setExecute(execute)
			.build());
	}

	private void applyPaletteState(final SkuUnit.Palette selectedPalette, final ColorPrimitive colorPrimitive, final boolean keepPreviousIntensityState) {
		// The SKU metadata comes from the adapter's selection, not the palette: with position 0
		// selected it is NO_SKU_METADATA even if a palette is passed.
		DataEditCenter.ColorState colorState = new DataEditCenter.ColorState(
			!isNoneSelected()
				? selectedPalette.getSkuMetadata()
				: SkuManager2.NO_SKU_METADATA
		);
		colorState.setPaletteGuid(selectedPalette.getPaletteGuid());
		colorState.setColor(colorPrimitive);
		colorState.setIntensity(colorPrimitive.getIntensity());
		// The previous intensity mode is kept only when asked and a state exists; otherwise it
		// becomes NORMAL.
		colorState.setIntensityMode(keepPreviousIntensityState && getEditSession().getState() != null
			? getEditSession().getState().getIntensityMode()
			: YMKPrimitiveData.FoundationIntensityMode.NORMAL);
		getEditSession().setState(colorState);
	}

	void increaseIntensity() {
		// Steps by 20 and caps at 100: 90 becomes 100; at 100 nothing changes or re-renders.
		int progress = intensitySeekBar.getProgress();
		if (progress < 100) {
			progress += 20;
			progress = Math.min(progress, 100);
			intensitySeekBar.setProgress(progress);
			applyCurrentSelection(true, true, false);
		}
	}

	@Override
	public void onItemChanged(final SkuUnit skuUnit, final int seriesIndex) {
		super.onItemChanged(skuUnit, seriesIndex);
		// && binds before ||: the bubble hides when seriesIndex is 0, or when an adapter exists
		// and its none item is selected. The null check covers calls before applySkuState has
		// created the adapter.
		if (seriesIndex == 0 || adapter != null && isNoneSelected()) {
			helper.hideAll();
		} else {
			helper.update(skuUnit.getSkuMetadata());
		}
	}

	@Override
	public SkuPanel.SkuEventListener getSkuEventListener() {
		return skuEventListener;
	}

	private static void finishEditingEvent() {
		YMKApplyBaseEvent.finishEditing();
	}

	/**
	 * Closes the busy session in onComplete, so callers only implement onSuccess.
	 */
	private static abstract class UnitClosingCallback<Result> extends FutureCallback2<Result> {
		final BusySession busySession;

		UnitClosingCallback(BusySession busySession) {
			this.busySession = busySession;
		}

		@Override
		public void onComplete() {
			busySession.close();
		}
	}
}
