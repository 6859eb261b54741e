/*
 * Lists eye-shadow palettes as RecyclerView rows, each backed by a PaletteItem that holds an
 * EyeShadowState, a favorite flag and a size used as the favorite button's visibility. When a
 * parent adapter is given, a new item copies the parent's item for the same palette guid, except
 * that its selection is cleared. The ordinal of a ViewType constant is the row's view type, and a
 * NONE palette gets a plain holder. PaletteViewHolder sends cover clicks, favorite toggles and
 * swatch picks to the EyeShadowPaletteHost panel, and it only acts on swatch picks when it is
 * bound to the selected position.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

final class PerfectStylePaletteAdapter extends ColorPickerAdapter<PerfectStylePaletteAdapter.PaletteItem, PerfectStylePaletteAdapter.ItemViewHolder> {
   private final PerfectStylePaletteAdapter parentAdapter;
   private final EyeShadowPaletteHost panel;

   /**
    * The ordinal of each constant is the value getItemViewType returns, so NONE is type 0 and
    * PALETTE is type 1. These match because the constructor passes values() in declaration order.
    */
   static enum ViewType implements HolderTypeFactory.PaletteViewType<PerfectStylePaletteAdapter.ItemViewHolder> {
      NONE {
         @Override
         public PerfectStylePaletteAdapter.ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // The inflater argument is not used; a new inflater is taken from the parent's context
            // instead.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
            return new PerfectStylePaletteAdapter.ItemViewHolder.NoneViewHolder(view);
         }
      },
      PALETTE {
         @Override
         public PerfectStylePaletteAdapter.ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, parent, false);
            return new PerfectStylePaletteAdapter.ItemViewHolder.PaletteViewHolder(view);
         }
      };
   }

   PerfectStylePaletteAdapter(Activity activity, EyeShadowPaletteHost panel, PerfectStylePaletteAdapter parentAdapter) {
      super(activity, Arrays.asList(PerfectStylePaletteAdapter.ViewType.values()));
      this.panel = panel;
      this.parentAdapter = parentAdapter;
   }

   @Override
   protected PerfectStylePaletteAdapter.PaletteItem createItem(SkuUnit.Palette palette) {
      return this.createPaletteItem(palette);
   }

   // Copies the state of the matching item from the parent adapter, if there is one.
   protected PerfectStylePaletteAdapter.PaletteItem createPaletteItem(SkuUnit.Palette palette) {
      PerfectStylePaletteAdapter.PaletteItem parentItem = null;
      if(this.parentAdapter != null) {
         // Matches against each parent item's own palette through indexOf, not against the palette
         // held in its state.
         int parentPosition = this.parentAdapter.indexOf(palette.getGuid());
         // A match at any valid position is copied; without a match the item starts from a fresh
         // state.
         if(parentPosition >= 0) {
            parentItem = (PerfectStylePaletteAdapter.PaletteItem)this.parentAdapter.getItem3(parentPosition);
         }
      }

      PerfectStylePaletteAdapter.ViewType type;
      // Compares by identity against the NONE palette instance, so only that exact object gets the
      // NONE view type.
      if(palette != SkuUnit.Palette.NONE) {
         type = PerfectStylePaletteAdapter.ViewType.PALETTE;
      } else {
         type = PerfectStylePaletteAdapter.ViewType.NONE;
      }

      return new PerfectStylePaletteAdapter.PaletteItem(palette, type, parentItem);
   }

   @Override
   public void onBindViewHolder(PerfectStylePaletteAdapter.ItemViewHolder holder, int position) {
      super.onBindViewHolder(holder, position);
      boolean selected;
      if(position == this.getSelectedPosition()) {
         selected = true;
      } else {
         selected = false;
      }

      // The superclass binds first, then the holder receives the item and whether this row is the
      // adapter's selected position.
      holder.bind(this, (PerfectStylePaletteAdapter.PaletteItem)this.getItem3(position), selected);
   }

   // Looks up the position by the palette held in each item's state.
   public int positionOf(String guid) {
      // The AbstractList reads items on demand. Because createItem and setState replace an item's
      // state, this match can give a different position from indexOf.
      return SkuUnit.findPaletteIndex(new AbstractList<SkuUnit.Palette>() {
         @Override
         public SkuUnit.Palette get(int index) {
            return ((PerfectStylePaletteAdapter.PaletteItem)PerfectStylePaletteAdapter.this.getItem3(index)).state.getPalette();
         }

         @Override
         public int size() {
            return PerfectStylePaletteAdapter.this.getItemCount();
         }
      }, guid);
   }

   // Looks up the position by each item's own palette.
   public int indexOf(String guid) {
      return SkuUnit.findPaletteIndex(new AbstractList<SkuUnit.Palette>() {
         @Override
         public SkuUnit.Palette get(int index) {
            return ((PerfectStylePaletteAdapter.PaletteItem)PerfectStylePaletteAdapter.this.getItem3(index)).getPalette();
         }

         @Override
         public int size() {
            return PerfectStylePaletteAdapter.this.getItemCount();
         }
      }, guid);
   }

   @Override
   public int getItemViewType(int position) {
      return ((PerfectStylePaletteAdapter.PaletteItem)this.getItem3(position)).type.ordinal();
   }

   /**
    * Clears only the selection in each item's state; colors, size and favorite are kept. The whole
    * list is then rebound.
    */
   void resetItems() {
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         ((PerfectStylePaletteAdapter.PaletteItem)iterator.next()).releaseState();
      }

      this.notifyDataSetChanged();
   }

   void shouldShowHotIcon(int position) {
      // Positions outside the list are ignored. A valid row gets a fresh state from its palette,
      // size 8 and no favorite, and only that row is rebound.
      if(position >= 0 && position < this.getItemCount()) {
         PerfectStylePaletteAdapter.PaletteItem item = (PerfectStylePaletteAdapter.PaletteItem)this.getItem3(position);
         item.resetState();
         this.notifyItemChanged(position);
      }

   }

   abstract static class ItemViewHolder extends ColorAdapter.ColorViewHolder {
      public ItemViewHolder(View view) {
         super(view);
      }

      abstract void bind(PerfectStylePaletteAdapter adapter, PerfectStylePaletteAdapter.PaletteItem item, boolean selected);

      static final class NoneViewHolder extends PerfectStylePaletteAdapter.ItemViewHolder {
         public NoneViewHolder(View view) {
            super(view);
         }

         @Override
         void bind(PerfectStylePaletteAdapter adapter, PerfectStylePaletteAdapter.PaletteItem item, boolean selected) {
            this.itemView.setActivated(selected);
         }
      }

      static final class PaletteViewHolder extends PerfectStylePaletteAdapter.ItemViewHolder {
         private PerfectStylePaletteAdapter adapter;
         private final View coverView = this.findView(R.id.colorChooserCover);
         private final View favoriteButton = this.findView(R.id.favoriteButton);
         private PerfectStylePaletteAdapter.PaletteItem item;
         private ColorChooserPanel chooser;
         private boolean selected;

         public PaletteViewHolder(View view) {
            super(view);
            // A cover click does nothing until a bind has set the adapter, or while the holder has
            // no valid position. Because bind makes the cover unclickable on the selected row,
            // clicks only come from other rows. The trigger is dispatched before the selection
            // moves, and the panel is told last.
            this.coverView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View clicked) {
                  if(PaletteViewHolder.this.adapter != null) {
                     int position = PaletteViewHolder.this.getBoundPosition();
                     if(position >= 0) {
                        int currentPosition = PaletteViewHolder.this.getBoundPosition();
                        PaletteViewHolder.this.adapter.dispatchTrigger(PaletteViewHolder.this);
                        PaletteViewHolder.this.adapter.setSelectedPosition(currentPosition);
                        PaletteViewHolder.this.adapter.panel.onPaletteClicked();
                     }
                  }
               }
            });
            this.favoriteButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View clicked) {
                  // The button's activated state is flipped first, so the panel reads the new
                  // state from the view and the item stores that same value.
                  clicked.setActivated(clicked.isActivated() ^ true);
                  if(PaletteViewHolder.this.adapter != null) {
                     PaletteViewHolder.this.adapter.panel.onFavoriteClicked(clicked, PaletteViewHolder.this.item);
                  }

                  if(PaletteViewHolder.this.item != null) {
                     PaletteViewHolder.this.item.setFavorite(clicked.isActivated());
                  }

               }
            });
         }

         /**
          * The chooser is built on the first bind and reused afterwards, because it needs the
          * panel's transformation and drawable, and those are only reachable through the adapter
          * that bind supplies.
          */
         private void ensureChooser() {
            if(this.chooser == null) {
               ColorChooserPanel.OnSwatchSelectedListener listener = new ColorChooserPanel.OnSwatchSelectedListener() {
                  @Override
                  public void onSwatchSelected(int index, boolean wasSelected) {
                     // Swatch taps are ignored on rows not bound as selected, on holders without a
                     // valid position, and before any adapter or item is bound.
                     if(!PaletteViewHolder.this.selected) {
                        return;
                     }

                     int position = PaletteViewHolder.this.getBoundPosition();
                     if(position < 0) {
                        return;
                     }

                     if(PaletteViewHolder.this.adapter != null) {
                        if(PaletteViewHolder.this.item == null) {
                           return;
                        }

                        boolean select;
                        // Tapping an unselected swatch selects it and shows its arrow. Tapping an
                        // already selected swatch reports select=false and leaves the chooser as
                        // it is.
                        if(!wasSelected) {
                           select = true;
                        } else {
                           select = false;
                        }

                        if(select) {
                           PaletteViewHolder.this.chooser.select(index);
                           PaletteViewHolder.this.chooser.showArrow(index);
                        }

                        PaletteViewHolder.this.adapter.panel.onColorSelected(index, select);
                     }
                  }
               };
               this.chooser = (new ColorChooserPanel.ColorChooserBuilder(this.itemView)).setListener(listener).setTransformation(this.adapter.panel.transformation).setOnDrawable(this.adapter.panel.onDrawable).setArrowIds(Collections.<Integer>emptyList()).build();
            }

         }

         @Override
         void bind(PerfectStylePaletteAdapter adapter, PerfectStylePaletteAdapter.PaletteItem item, boolean selected) {
            this.adapter = adapter;
            this.item = item;
            this.itemView.setActivated(false);
            this.ensureChooser();
            this.selected = selected;
            this.coverView.setActivated(this.selected);
            this.coverView.setClickable(this.selected ^ true);
            // Clearing all swatches before setting colors stops a recycled holder from keeping the
            // previous row's selection. A negative selected index leaves every swatch unselected.
            this.chooser.deselectAll();
            this.chooser.setColors(this.item.state.getColors());
            if(this.item.getSelectedIndex() >= 0) {
               this.chooser.select(this.item.getSelectedIndex());
            }

            // size is passed directly as a View visibility constant, so the default of 8
            // (View.GONE) hides the button.
            this.favoriteButton.setVisibility(this.item.size);
            this.favoriteButton.setActivated(this.item.favorite);
            // The favorite button can only be toggled on the selected row, though it still shows
            // the stored favorite state on the other rows.
            this.favoriteButton.setEnabled(selected);
         }
      }
   }

   static final class PaletteItem extends ColorAdapter.ColorItem {
      private boolean favorite;
      private EyeShadowPaletteHost.EyeShadowState state;
      /**
       * Holds a View visibility value for the favorite button, so the default of 8 equals
       * View.GONE.
       */
      private int size = 8;
      private final PerfectStylePaletteAdapter.ViewType type;

      public PaletteItem(SkuUnit.Palette palette, PerfectStylePaletteAdapter.ViewType type, PerfectStylePaletteAdapter.PaletteItem source) {
         super(palette);
         this.type = type;
         // With a source item, the state is copied with its selection cleared, and size and
         // favorite carry over. Without one, the item starts from a fresh state.
         if(source != null) {
            this.state = new EyeShadowPaletteHost.EyeShadowState(source.state);
            this.state.clearSelection();
            this.size = source.size;
            this.favorite = source.favorite;
         } else {
            this.resetState();
         }

      }

      EyeShadowPaletteHost.EyeShadowState copyState() {
         // Returns a new EyeShadowState built from the current one, not the held instance.
         return new EyeShadowPaletteHost.EyeShadowState(this.state);
      }

      void createItem(SkuUnit.Palette palette) {
         // Builds the new state from this item's palette, the given palette and the previous
         // state.
         this.state = new EyeShadowPaletteHost.EyeShadowState(this.getPalette(), palette, this.state);
      }

      int getSelectedIndex() {
         return this.state.getSelectedColorIndex();
      }

      @Override
      public boolean isRemovable() {
         return false;
      }

      void releaseState() {
         this.state.clearSelection();
      }

      void resetState() {
         this.state = new EyeShadowPaletteHost.EyeShadowState(this.getPalette(), this.getPalette());
         this.size = 8;
         this.favorite = false;
      }

      void setFavorite(boolean favorite) {
         this.favorite = favorite;
      }

      void setSize(int size) {
         this.size = size;
      }

      void setState(EyeShadowPaletteHost.EyeShadowState state) {
         EyeShadowPaletteHost.EyeShadowState newState;
         // A null state maps to the shared EMPTY instance; any other state is stored as a new
         // copy.
         if(state != null) {
            newState = new EyeShadowPaletteHost.EyeShadowState(state);
         } else {
            newState = EyeShadowPaletteHost.EyeShadowState.EMPTY;
         }

         this.state = newState;
      }
   }
}
