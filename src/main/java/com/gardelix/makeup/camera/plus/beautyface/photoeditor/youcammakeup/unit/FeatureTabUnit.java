/*
 * Drives a row of tab views under one root view; each subclass supplies TabDescriptors that carry
 * a view id and a tab key. bindClickListeners attaches a handler per tab, so clicking an
 * unselected tab updates the selection and sends a CHANGE_TAB event, while selectTab updates the
 * selection without an event. Selection state lives only in the views' selected flags, so the
 * lookups call getTabs again and find views by id each time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.pf.common.utility.CameraButtonsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FeatureTabUnit {
   /**
    * Every tab view is found by id beneath this view, so each descriptor's viewId must exist in
    * it.
    */
   private final View rootView;

   protected FeatureTabUnit(View rootView) {
      this.rootView = rootView;
   }

   public void bindClickListeners() {
      Iterator iterator = this.getTabs().iterator();

      while(iterator.hasNext()) {
         final TabDescriptor tab = (TabDescriptor)iterator.next();
         this.rootView.findViewById(tab.viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Clicking the tab that is already selected does nothing, so no duplicate event is
               // sent.
               if (!view.isSelected()) {
                  FeatureTabUnit.this.updateSelection(tab, true);
                  (new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)).setTab(tab.getTabKey()).send();
               }

            }
         });
      }

   }

   public void selectTab(TabDescriptor tab) {
      this.updateSelection(tab, false);
   }

   /**
    * Exactly one view ends up selected when tab's id is among them; its callback runs before it is
    * marked selected, and its index comes from indexOf, which compares by equals, unlike
    * indexOfTab, which compares view ids.
    */
   private void updateSelection(TabDescriptor tab, boolean fromUser) {
      List tabs = this.getTabs();
      Iterator iterator = this.getTabViews(tabs).iterator();

      while(iterator.hasNext()) {
         View view = (View)iterator.next();
         if (view.getId() == tab.viewId) {
            tab.onTabSelected(view, tabs.indexOf(tab), fromUser);
            view.setSelected(true);
         } else {
            view.setSelected(false);
         }
      }

   }

   /**
    * Views are collected in the same order as the tabs, so positions line up with getTabs.
    */
   private CameraButtonsHelper getTabViews(Iterable<? extends TabDescriptor> tabs) {
      ArrayList views = new ArrayList();
      Iterator iterator = tabs.iterator();

      while(iterator.hasNext()) {
         TabDescriptor tab = (TabDescriptor)iterator.next();
         views.add(this.getTabView(tab));
      }

      return CameraButtonsHelper.of(views);
   }

   public View getTabView(TabDescriptor tab) {
      return this.rootView.findViewById(tab.viewId);
   }

   /**
    * Matches on view id, so a different descriptor object with the same id still finds its
    * position.
    */
   public int indexOfTab(TabDescriptor tab) {
      List tabs = this.getTabs();

      for(int i = 0; i < tabs.size(); ++i) {
         if (((TabDescriptor)tabs.get(i)).viewId == tab.viewId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first tab whose view is selected, or -1 when none is.
    */
   public int getSelectedIndex() {
      List tabs = this.getTabs();

      for(int i = 0; i < tabs.size(); ++i) {
         if (this.rootView.findViewById(((TabDescriptor)tabs.get(i)).viewId).isSelected()) {
            return i;
         }
      }

      return -1;
   }

   public void setTabsEnabled(boolean enabled) {
      Iterator iterator = this.getTabViews(this.getTabs()).iterator();

      while(iterator.hasNext()) {
         View view = (View)iterator.next();
         view.setEnabled(enabled);
      }

   }

   protected abstract List<? extends TabDescriptor> getTabs();

   /**
    * setupTabs, init and initTabs each only bind the click listeners, so calling more than one
    * replaces the listeners with equivalent ones.
    */
   public void setupTabs() {
      bindClickListeners();
   }

   public void init() {
      bindClickListeners();
   }

   public void initTabs() {
      bindClickListeners();
   }

   /** A tab for callers that only need a view id and their own selection handling. */
   public abstract static class Tab extends TabDescriptor {
      public Tab(int viewId) {
         super(viewId);
      }
   }

   interface TabListener {
      void onTabSelected(View view, int index, boolean fromUser);
   }

   /**
    * Each value is a tab key sent with tab events; PatternTab and ColorTab return the pattern and
    * color values.
    */
   public static enum FeatureTab {
      COLOR("color"),
      PATTERN("pattern"),
      EYELASHES("eyelashes"),
      MASCARA("mascara"),
      PALETTE("palette"),
      TEXTURE("texture"),
      STYLE("style");

      private final String name;

      private FeatureTab(String name) {
         this.name = name;
      }

      public String getValue() {
         return this.name;
      }
   }

   public abstract static class PatternTab extends TabDescriptor {
      protected PatternTab() {
         super(R.id.room_tab_pattern);
      }

      @Override
      protected String getTabKey() {
         return FeatureTab.PATTERN.getValue();
      }
   }

   public abstract static class ColorTab extends TabDescriptor {
      protected ColorTab() {
         super(R.id.room_tab_color);
      }

      @Override
      protected String getTabKey() {
         return FeatureTab.COLOR.getValue();
      }
   }

   public abstract static class TabDescriptor implements TabListener {
      final int viewId;

      public TabDescriptor(int viewId) {
         this.viewId = viewId;
      }

      protected abstract String getTabKey();

      @Override
      public void onTabSelected(View view, int index, boolean fromUser) {
         // Forwards to onTabClick, whose third parameter receives the fromUser flag.
         onTabClick(view, index, fromUser);
      }

      public void onTabClick(View view, int index, boolean hasColorList) {
      }

      public String getTitle() {
         return getLabel();
      }

      protected String getLabel() {
         // The default label is empty, so getTitle returns "" unless a subclass overrides
         // getLabel.
         return "";
      }
   }
}
