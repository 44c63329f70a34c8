/*
 * Grouped list of CleanItemGroup entries built on BaseListAdapter, where every group has a header
 * and its SpecialCacheCleaner.CacheFile children are listed only while the group is selected.
 * selectGroup and deselectGroup set the group's selected flag. When animated they then call
 * expandGroup or collapseGroup; otherwise they call notifyDataChanged. In a child row the select
 * icon toggles the file's selected flag and keeps the group's cachedBytes in step. Tapping the row
 * opens the file in an external viewer.
 */
package app.clean;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.video.xch.R;

import java.util.List;

public class ImageSelectAdapter extends BaseListAdapter<CleanItemGroup> {
    public ImageSelectAdapter(Context context, List<CleanItemGroup> items) {
        super(context, items);
    }

    @Override
    public int getGroupCount() {
        return getItems().size();
    }

    @Override
    public int getChildCount(int group) {
        // Children are counted only for a selected group, so a deselected one shows just its
        // header; a selected group with a null list also reports zero.
        int childCount = 0;

        if (isGroupChecked(group)) {
            CleanItemGroup itemGroup = getItem(group);
            List<SpecialCacheCleaner.CacheFile> list = itemGroup.getItems();
            childCount = (list == null) ? 0 : list.size();
        }

        return childCount;
    }

    @Override
    public boolean hasHeader(int group) {
        return true;
    }

    @Override
    public boolean hasFooter(int group) {
        return false;
    }

    @Override
    public int getHeaderLayoutId(int viewType) {
        return R.layout.show_image_adapter_header;
    }

    @Override
    public int getFooterLayoutId(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayoutId(int viewType) {
        return R.layout.show_image_select_layout;
    }

    @Override
    public void bindHeader(BaseViewHolder holder, int group, CleanItemGroup itemGroup) {
        holder.setText(R.id.tv_title, itemGroup.name);
        // The header divider is hidden while the group is selected and shown otherwise.
        setDividerHidden(holder, itemGroup.selected);
    }

    @Override
    public void bindFooter(BaseViewHolder holder, int group, CleanItemGroup itemGroup) {

    }

    @Override
    public void bindChild(final BaseViewHolder holder, int group, int child, final CleanItemGroup itemGroup) {
        final CleanItemGroup groupAtPosition = getItem(group);
        final SpecialCacheCleaner.CacheFile file = groupAtPosition.getItems().get(child);
        final ImageView selectView = (ImageView) holder.findViewById(R.id.sensors_analytics_tag_view_id);

        if (file.selected) {
            selectView.setSelected(true);
        } else {
            selectView.setSelected(false);
        }

        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the icon state change together, so the icon matches the file
                // without a rebind.
                file.selected = !file.selected;
                if (file.selected) {
                    selectView.setSelected(true);
                } else {
                    selectView.setSelected(false);
                }

                // cachedBytes follows each toggle: selecting a 2048-byte file adds 2048, and
                // deselecting it takes the same 2048 off again.
                if (file.selected) {
                    itemGroup.cachedBytes += file.getSize();
                } else {
                    itemGroup.cachedBytes -= file.getSize();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果 API 级别 >= 24,即：Build.VERSION.SDK_INT >= 24
                    // The authority is the package name plus ".fileprovider" and must match a
                    // FileProvider declared with that authority, otherwise getUriForFile throws
                    // IllegalArgumentException.
                    String authority = holder.itemView.getContext().getPackageName() + ".fileprovider";
                    data = FileProvider.getUriForFile(holder.itemView.getContext(), authority, file.getFile());//通过FileProvider创建一个content类型的Uri
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    data = Uri.fromFile(file.getFile());
                }

                // Group type 1 opens as video; every other type opens as image.
                if (itemGroup.type == 1) {
                    intent.setDataAndType(data, "video/*");
                } else {
                    intent.setDataAndType(data, "image/*");
                }

                holder.itemView.getContext().startActivity(intent);
            }
        });


    }

    public boolean isGroupChecked(int group) {
        return getItem(group).isSelected();
    }

    public void selectGroup(int group) {
        selectGroup(group, false);
    }

    /**
     * With animated true the base class's expandGroup redraws the group; otherwise the whole list
     * is refreshed.
     */
    public void selectGroup(int group, boolean animated) {
        getItem(group).setSelected(true);

        if (animated) {
            expandGroup(group);
        } else {
            notifyDataChanged();
        }
    }

    public void deselectGroup(int group) {
        deselectGroup(group, false);
    }

    public void deselectGroup(int group, boolean animated) {
        getItem(group).setSelected(false);

        if (animated) {
            collapseGroup(group);
        } else {
            notifyDataChanged();
        }
    }

    /**
     * Hides the header divider while the group is selected.
     */
    private void setDividerHidden(BaseViewHolder holder, boolean hide) {
        // A null holder is ignored.
        if (holder == null) {
            return;
        }

        View line = holder.findViewById(R.id.line);
        if (hide) {
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
        }
    }
}
