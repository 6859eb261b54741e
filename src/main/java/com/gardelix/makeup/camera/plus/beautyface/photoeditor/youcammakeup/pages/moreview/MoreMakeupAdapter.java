/*
 * Builds the rows of the more-makeup list as one flat sequence of typed items. Unless the store is
 * China or consultation mode is on, it starts with a premium-collections title, the premium entry
 * and a free-template title, then adds one row per category. Each row's ViewType ordinal is its
 * view type, the enum creates the matching holder, and each holder's bind fills it from the
 * AdapterItem. updateItems rebuilds the whole sequence and hands it to the base adapter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreMakeupAdapter extends ItemListAdapter<MoreMakeupAdapter.AdapterItem, MoreMakeupAdapter.BaseHolder> {

    /**
     * One row, holding its view type plus either a title for TITLE rows or a category for category
     * rows; the premium row carries neither.
     */
    public static class AdapterItem implements ItemListAdapter.ListItem {
        private final ViewType viewType;
        private MakeupCategory category;
        private String title;

        private AdapterItem(ViewType viewType) {
            this.viewType = viewType;
        }

        private AdapterItem(ViewType viewType, String title) {
            this.viewType = viewType;
            this.title = title;
        }

        private AdapterItem(ViewType viewType, MakeupCategory category) {
            this.viewType = viewType;
            this.category = category;
        }

        public String getTitle() {
            // A null or empty title becomes "", so a TitleHolder never receives null text.
            return TextUtils.isEmpty(this.title) ? "" : this.title;
        }

        public MakeupCategory getCategory() {
            return this.category;
        }
    }

    public MoreMakeupAdapter(Activity activity, List<MakeupCategory> list) {
        // Every ViewType is registered with the base adapter, so it can create a holder for any
        // row type that buildItems produces.
        super(activity, Arrays.asList(ViewType.values()));
        buildItems(list);
    }

    @Override
    public void onBindItem(BaseHolder holder, int position) {
        super.onBindItem(holder, position);
        // The position is stored as the row view's tag, so code that has only the view can recover
        // its row.
        holder.bind(getItem3(position));
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal doubles as the view type, so reordering ViewType changes the ids used
        // when views are recycled.
        return getItem3(position).viewType.ordinal();
    }

    public void updateItems(Iterable<MakeupCategory> categories) {
        buildItems(categories);
    }

    private void buildItems(Iterable<MakeupCategory> categories) {
        List<AdapterItem> items = new ArrayList();
        // The premium block is left out when the store is China or when consultation mode is on.
        if (!(StoreProvider.CURRENT.isChina() || QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled())) {
            items.add(new AdapterItem(ViewType.TITLE, AppContext.getContext().getString(R.string.premium_collections)));
            items.add(new AdapterItem(ViewType.PREMIUM_COLLECTIONS));
            items.add(new AdapterItem(ViewType.TITLE, AppContext.getContext().getString(R.string.free_template)));
        }
        for (MakeupCategory category : categories) {
            // this one category is laid out in a single column
            if (category.getId() == 1420059) {
                items.add(new AdapterItem(ViewType.ONE_COLUMN_CATEGORY, category));
            } else {
                // Every other category id falls through to the two-column type.
                items.add(new AdapterItem(ViewType.TWO_COLUMN_CATEGORY, category));
            }
        }
        // The newly built list replaces the previous one as a whole.
        replaceItems(items);
    }

    /**
     * The default bind does nothing; each row holder overrides it to fill its views.
     */
    static class BaseHolder extends HolderTypeFactory.TriggerEvent {
        BaseHolder(View view) {
            super(view);
        }

        public void bind(AdapterItem adapterItem) {
        }
    }

    /**
     * ONE_COLUMN_CATEGORY and TWO_COLUMN_CATEGORY inflate the same layout into the same holder;
     * the only difference is their view type.
     */
    public enum ViewType implements HolderTypeFactory.PaletteViewType<BaseHolder> {
        ONE_COLUMN_CATEGORY {
            public BaseHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                // Each createHolder ignores the inflater passed in and builds one from the
                // parent's context, and it passes false so the list does the attaching.
                return new CategoryHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.makeup_download_category_item, viewGroup, false));
            }
        },
        TWO_COLUMN_CATEGORY {
            public BaseHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new CategoryHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.makeup_download_category_item, viewGroup, false));
            }
        },
        PREMIUM_COLLECTIONS {
            public BaseHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new PremiumHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_premium_collection_view, viewGroup, false));
            }
        },
        TITLE {
            public BaseHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new TitleHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_store_title_view, viewGroup, false));
            }
        };

        public abstract BaseHolder createHolder(LayoutInflater inflater, ViewGroup parent);

        /**
         * Delegates to the constant's own createHolder.
         */
        @Override
        public BaseHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return createHolder(inflater, parent);
        }
    }

    static class CategoryHolder extends BaseHolder {
        /**
         * Field initialisers run right after super(view) returns, so these lookups happen once per
         * holder when it is built.
         */
        final ImageView imageView = (ImageView) findView(R.id.categoryImage);
        final TextView nameView = (TextView) findView(R.id.categoryName);
        final ImageView newIconView = (ImageView) findView(R.id.categoryNewIcon);
        MakeupCategory category;

        CategoryHolder(View view) {
            super(view);
        }

        @Override
        public void bind(AdapterItem adapterItem) {
            this.category = adapterItem.getCategory();
            // Default of INVISIBLE keeps the badge's space when the category is not new; VISIBLE
            // shows it.
            int badgeVisibility = View.INVISIBLE;
            // A category that is not visible still takes a row but is set to GONE; visible
            // shows as VISIBLE.
            this.itemView.setVisibility(this.category.isVisible() ? View.VISIBLE : View.GONE);
            // The category decides the image, name and badge on every bind, so recycled holders
            // never keep stale content.
            this.imageView.setImageDrawable(ResourceUtils.getDrawable(this.category.getImage()));
            this.nameView.setText(this.category.getName());
            if (this.category.isNew()) {
                badgeVisibility = View.VISIBLE;
            }
            this.newIconView.setVisibility(badgeVisibility);
        }
    }

    static class PremiumHolder extends BaseHolder {
        final ImageView newIconView = (ImageView) findView(R.id.categoryNewIcon);

        PremiumHolder(View view) {
            super(view);
        }

        @Override
        public void bind(AdapterItem adapterItem) {
            // The premium badge shows until premium collections has been visited, and after that
            // it is removed from the layout.
            this.newIconView.setVisibility(PreferenceHelper.isPremiumCollectionsVisited() ? View.GONE : View.VISIBLE);
        }
    }

    static class TitleHolder extends BaseHolder {
        final TextView titleView = (TextView) findView(R.id.title);

        TitleHolder(View view) {
            super(view);
        }

        @Override
        public void bind(AdapterItem adapterItem) {
            // Sets visibility to VISIBLE on every bind; an empty title still shows the row with
            // blank text.
            this.itemView.setVisibility(View.VISIBLE);
            this.titleView.setText(adapterItem.getTitle());
        }
    }
}
