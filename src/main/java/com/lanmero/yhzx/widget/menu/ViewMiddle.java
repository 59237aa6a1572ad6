/*
 * A two-level dropdown: the left list shows top-level services and the right list shows the
 * children of the tapped one. getChildren flattens the Services into the parallel groups and
 * groups_id lists plus a SparseArray of child lists keyed by left-list position, adding a
 * synthetic first group with id 0. A tap on a childless group is reported at once through
 * getParentValue, while other groups refill childrenItem and childStr and refresh the right list,
 * where a tap is reported through getValue. updateShowText restores both selections from display
 * text, and setDefaultSelect scrolls both lists to the remembered positions.
 */
package com.lanmero.yhzx.widget.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Children;
import com.lanmero.yhzx.http.resp.Services;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ViewMiddle extends LinearLayout implements ViewBaseAction {

    private ListView regionListView;
    private ListView plateListView;
    /**
     * groups and groups_id are indexed by left-list position, with index 0 always the synthetic
     * "全部类型" entry with id 0.
     */
    private ArrayList<String> groups = new ArrayList<String>();
    private ArrayList<Long> groups_id = new ArrayList<Long>();
    /**
     * Children of the group now on the right. childStr mirrors their names and is what the right
     * adapter displays, so both lists change together, followed by notifyDataSetChanged.
     */
    private LinkedList<Children> childrenItem = new LinkedList<Children>();
    /**
     * Only key 0 (an empty list) and groups with at least one child have entries, so a missing key
     * means the group is a leaf.
     */
    private SparseArray<LinkedList<Children>> children = new SparseArray<LinkedList<Children>>();
    private TextAdapter earaListViewAdapter;
    private TextAdapter plateListViewAdapter;
    private OnSelectListener mOnSelectListener;
    /**
     * Remembered left and right positions, used for the adapters' first selection and by
     * setDefaultSelect.
     */
    private int tEaraPosition = 0;
    private int tBlockPosition = 0;
    private String showString = "不限";
    /**
     * The group whose children fill the right list, and therefore the parent reported with any
     * child tap.
     */
    private int mParentPosition = 0;

    public ViewMiddle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewMiddle(Context context, List<Services> mChildren) {
        super(context);
        // getChildren must run before init, because init builds the left adapter from groups and
        // the first right list from children.
        this.children = getChildren(mChildren);
        init(context);
    }

    /**
     * Example: service A (id 5, children x and y) and service B (id 7, no children) give groups
     * ["全部类型", A, B], groups_id [0, 5, 7] and children {0: [], 1: ["全部" with id 5, x, y]}, with no
     * key 2 for B.
     */
    private SparseArray<LinkedList<Children>> getChildren(List<Services> mChildren) {
        SparseArray<LinkedList<Children>> mStoreChild = new SparseArray<LinkedList<Children>>();
        LinkedList<Children> item = new LinkedList<Children>();
        mStoreChild.put(0, item);
        groups.add("全部类型");
        groups_id.add((long) 0);
        for (int i = 0; i < mChildren.size(); i++) {
            groups.add(mChildren.get(i).getService_name());
            groups_id.add(mChildren.get(i).getService_id());
            LinkedList<Children> item1 = new LinkedList<Children>();
            List<Children> list = mChildren.get(i).getChildren();
            if (list != null && list.size() > 0) {
                // This leading "全部" entry carries the parent's id, so choosing it reports the
                // whole group.
                Children s = new Children();
                s.setService_id(mChildren.get(i).getService_id());
                s.setService_name("全部");
                item1.add(s);
                for (int j = 0; j < list.size(); j++)
                    item1.add(list.get(j));
                mStoreChild.put(i + 1, item1);
            }
        }
        return mStoreChild;
    }

    /**
     * @param showArea  所在位置
     * @param showBlock 分类
     */
    public void updateShowText(String showArea, String showBlock) {
        if (showArea == null || showBlock == null) {
            return;
        }

        // The first group whose name equals showArea wins. If none matches, the right list keeps
        // its current contents and the child search below runs over them.
        int i = 0;
        for (i = 0; i < groups.size(); i++) {
            if (groups.get(i).equals(showArea)) {
                earaListViewAdapter.setSelectedPosition(i);
                this.childrenItem.clear();
                this.childStr.clear();
                // For a group without children the right list is emptied but mParentPosition keeps
                // its previous value.
                if (this.children.get(i) != null) {
                    this.childrenItem.addAll(this.children.get(i));
                    mParentPosition = i;
                }
                for (int k = 0; k < this.childrenItem.size(); k++) {
                    this.childStr.add(this.childrenItem.get(k).getService_name());
                }
                plateListViewAdapter.notifyDataSetChanged();
                tEaraPosition = i;
                break;
            }
        }

        for (int j = 0; j < childrenItem.size(); j++) {
            // "不限" is removed from each child name before it is compared with the trimmed
            // showBlock, and the first match is selected.
            if (childrenItem.get(j).getService_name().replace("不限", "").equals(showBlock.trim())) {
                plateListViewAdapter.setSelectedPosition(j);
                tBlockPosition = j;
                break;
            }
        }
        setDefaultSelect();
    }

    /**
     * This is a field initializer, so it runs before either constructor body, as init requires.
     */
    List<String> childStr = new ArrayList<String>();

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_region, this, true);

        regionListView = (ListView) findViewById(R.id.listView);
        plateListView = (ListView) findViewById(R.id.listView2);
        setBackgroundColor(0xffffffff);

        earaListViewAdapter = new TextAdapter(context, groups, R.drawable.choose_eara_item_selector,
                R.drawable.choose_eara_item_selector, true);
        earaListViewAdapter.setTextSize(15);
        earaListViewAdapter.setSelectedPositionNoNotify(tEaraPosition);
        regionListView.setAdapter(earaListViewAdapter);

        earaListViewAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The lists are cleared first, so tapping a leaf group leaves the right list
                // empty.
                childrenItem.clear();
                childStr.clear();
                if (position < groups.size()) {
                    plateListViewAdapter.resetSelectText();
                    // Leaf group, including position 0: it is reported with its own id, and
                    // mParentPosition is not changed.
                    if (children.get(position) == null || children.get(position).size() <= 0) {
                        if (mOnSelectListener != null) {
                            mOnSelectListener.getParentValue(position, groups.get(position), groups_id.get(position));
                        }
                    } else {
                        for (int i = 0; i < children.get(position).size(); i++) {
                            // Children with null names are skipped, which keeps childrenItem and
                            // childStr the same length and aligned by position.
                            if (children.get(position) != null && children.get(position).get(i) != null
                                    && children.get(position).get(i).getService_name() != null) {
                                childrenItem.add(children.get(position).get(i));
                            }
                        }
                        for (int i = 0; i < childrenItem.size(); i++) {
                            childStr.add(childrenItem.get(i).getService_name());
                        }
                        mParentPosition = position;
                    }
                } else {
                    plateListViewAdapter.resetSelectText();
                    if (mOnSelectListener != null) {
                        mOnSelectListener.getParentValue(position, groups.get(position), groups_id.get(position));
                    }
                }
                plateListViewAdapter.notifyDataSetChanged();
            }
        });
        // At construction tEaraPosition is 0 and key 0 maps to an empty list, so the right list
        // starts empty.
        if (tEaraPosition < children.size() && children.get(tEaraPosition) != null && children.get(tEaraPosition).size() > 0) {
            childrenItem.addAll(children.get(tEaraPosition));
        }
        for (int i = 0; i < childrenItem.size(); i++) {
            childStr.add(childrenItem.get(i).getService_name());
        }

        plateListViewAdapter = new TextAdapter(context, childStr, R.drawable.store_menu_choice,
                R.drawable.choose_plate_item_selector, false);
        plateListViewAdapter.setTextSize(15);
        plateListViewAdapter.setSelectedPositionNoNotify(tBlockPosition);
        plateListView.setAdapter(plateListViewAdapter);
        plateListViewAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes childrenItem directly, which works only because childStr, the
                // displayed list, is aligned with it.
                showString = childrenItem.get(position).getService_name();
                if (mOnSelectListener != null) {
                    // A "全部" pick is reported under the parent group's name, with the parent's id
                    // as block_id, but this substitution happens only when a listener is set.
                    if ("全部".equals(showString)) {
                        showString = groups.get(mParentPosition);
                    }
                    mOnSelectListener.getValue(mParentPosition, position, showString,
                            childrenItem.get(position).getService_id());
                }
            }
        });
        // Guarded because childrenItem is usually empty here, leaving showString at its default.
        if (tBlockPosition < childrenItem.size()) {
            this.showString = childrenItem.get(tBlockPosition).getService_name();
        }
        if (showString.contains("不限"))
            this.showString = this.showString.replace("不限", "");
        setDefaultSelect();
    }

    public void setDefaultSelect() {
        // Called at the end of init and of updateShowText. It only scrolls the lists, since the
        // highlight is set on the adapters.
        regionListView.setSelection(tEaraPosition);
        plateListView.setSelection(tBlockPosition);
    }

    public String getShowText() {
        return showString;
    }

    public interface OnSelectListener {
        /**
         * getValue is called for taps on child rows, and getParentValue for taps on groups that
         * have no children.
         */
        void getValue(int mParentPosition, int position, String showString, long block_id);

        void getParentValue(int position, String showString, long block_id);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

}
