/*
 * Shows finished tasks as an expandable list in which each group row gives a task's title, its app
 * icon, three progress marks and a summed award, and each group has one child that lists every
 * step of that task. Group rows are inflated once and reuse a GroupHolder stored in the view's
 * tag. The single child is a ChildView that holds one ChildHolder row per step. Both group and
 * child binding read the shared mList by position, and setList swaps that list and asks the list
 * view to redraw.
 */
package com.pelneren.happybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelneren.base.BaseHolder;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.AppSTask.AppSTaskStep;

import java.util.List;

public class FinishedTaskAdapter extends BaseExpandableListAdapter {

	List<AppSTask> mList;
	Context mCtx;
	LayoutInflater mInflater;
	/**
	 * Shared icon options: the default app icon is shown while loading, for an empty URI and on
	 * failure, and images are cached in memory and on disc and decoded as RGB_565 at exact scale.
	 */
	DisplayImageOptions mIconOptions = new DisplayImageOptions.Builder()
	        .showStubImage(R.drawable.ico_app_default)
	        .showImageForEmptyUri(R.drawable.ico_app_default)
	        .showImageOnFail(R.drawable.ico_app_default).cacheInMemory()
	        .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
	        .bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * One row per task step, built from item_my_task_sub by its base class, with the annotated
	 * fields bound by view id.
	 */
	class ChildHolder extends BaseView {

		@ViewInject(id = R.id.item_my_task_sub_line)
		TextView line;
		@ViewInject(id = R.id.item_my_task_sub_index)
		TextView index;
		@ViewInject(id = R.id.item_my_task_sub_awards)
		TextView awards;
		@ViewInject(id = R.id.item_my_task_sub_right_btn)
		Button rightBtn;
		@ViewInject(id = R.id.item_my_task_sub_submit_view)
		View submitView;

		public ChildHolder(Context context) {
			this(context, null);
		}

		public ChildHolder(Context context, AttributeSet attrs) {
			super(context, attrs, R.layout.item_my_task_sub);
		}


	}

	/**
	 * Views of a group row, bound from an item_my_task view that is already inflated.
	 */
	class GroupHolder extends BaseHolder {

		@ViewInject(id = R.id.item_my_task_awards)
		TextView awards;
		@ViewInject(id = R.id.item_my_task_des)
		TextView des;
		@ViewInject(id = R.id.item_my_task_flod)
		ImageView flod;
		@ViewInject(id = R.id.item_my_task_icon)
		ImageView icon;
		@ViewInject(id = R.id.item_my_task_pro1)
		ImageView pro1;
		@ViewInject(id = R.id.item_my_task_pro2)
		ImageView pro2;
		@ViewInject(id = R.id.item_my_task_pro3)
		ImageView pro3;

		public GroupHolder(View view) {
			super(view);
		}
	}

	/**
	 * The only child of a group: a vertical container that stacks one ChildHolder for each step of
	 * that group's task.
	 */
	class ChildView extends LinearLayout {

		public ChildView(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundResource(R.drawable.bg_list_unflod);
		}

		/**
		 * When the existing row count equals the step count, rows are rebound in place. Otherwise
		 * every row is dropped and rebuilt, so a recycled view holding 3 rows that is shown for a
		 * 4-step task gets 4 new rows.
		 */
		public void setChildView(int groupIndex) {

			// With no data the container returns early and keeps whatever rows it already had.
			if (mList == null || mList.isEmpty()) {
				return;
			} else {

				int count = mList.get(groupIndex).taskSteps.size();
				int childCount = getChildCount();
				if (childCount == count) {
					for (int i = 0; i < count; ++i) {
						setChildView(groupIndex, i,
						        (ChildHolder) getChildAt(i));
					}
				} else if (childCount != count) {
					removeAllViews();
					for (int i = 0; i < count; ++i) {
						ChildHolder holder = new ChildHolder(mCtx);
						addView(holder);
						setChildView(groupIndex, i, holder);
					}

				}
			}
		}

		private void setChildView(int groupIndex, int ChildIndex,
		        ChildHolder holder) {

			AppSTaskStep item = (AppSTaskStep) mList.get(groupIndex).taskSteps.get(ChildIndex);

			int step = item.step;
			// The connector line is hidden only on the row at index 2, the third step. Every other
			// row sets it visible again, because rows are reused.
			if (ChildIndex == 2) {
				holder.line.setVisibility(View.INVISIBLE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}

			// The button and submit area are hidden on every bind, so a reused row never keeps
			// them.
			holder.rightBtn.setVisibility(View.GONE);
			holder.submitView.setVisibility(View.GONE);
			// The text is parsed as HTML, so any markup in item.awards is rendered rather than
			// shown as literal text.
			String awardsDes = "已获得" + item.awards;
			holder.awards.setText(Html.fromHtml(awardsDes));

			holder.index.setText(step + "");
			holder.index.setBackgroundResource(R.drawable.ico_personal_task_step_ok);
		}
	}

	public FinishedTaskAdapter(List<AppSTask> list, Context ctx) {

		mList = list;
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
	}

	/**
	 * Reads steps 0, 1 and 2, so every task needs at least three steps. All three progress marks
	 * are set to done. The award is the sum of the three step quantities, so quantities 10, 20 and
	 * 5 put 35 into task_finish_awards_des.
	 */
	private void setGropView(int position, GroupHolder holder) {

		AppSTask item = mList.get(position);
		holder.des.setText(mCtx.getString(R.string.task_require) + item.title);
		ImageLoader.getInstance()
		        .displayImage(item.app.getIconUrl(), holder.icon, mIconOptions);

		// 步骤1
		AppSTaskStep step1 = (AppSTaskStep) item.taskSteps.get(0);
		holder.pro1.setImageResource(R.drawable.ico_personal_task_progress_done);
		int defaultScore = 0;
		defaultScore += step1.quantity;

		// 步骤2
		AppSTaskStep step2 = (AppSTaskStep) item.taskSteps.get(1);
		holder.pro2.setImageResource(R.drawable.ico_personal_task_progress_done);
		defaultScore += step2.quantity;

		// 步骤3
		AppSTaskStep step3 = (AppSTaskStep) item.taskSteps.get(2);
		holder.pro3.setImageResource(R.drawable.ico_personal_task_progress_done);
		defaultScore += step3.quantity;

		String awardsDes = String.format(
		        mCtx.getString(R.string.task_finish_awards_des), defaultScore);
		holder.awards.setText(awardsDes);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).taskSteps.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
	        boolean isLastChild, View convertView, ViewGroup parent) {

		ChildView holder;
		if (convertView == null) {
			holder = new ChildView(mCtx);
			convertView = holder;
		} else {
			holder = (ChildView) convertView;
		}
		holder.setChildView(groupPosition);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group, because that child draws all of the group's steps itself.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
	        View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			// Inflated without attaching to a parent. The holder is kept in the tag so recycled
			// rows skip the view lookups.
			convertView = mInflater.inflate(R.layout.item_my_task, null, false);
			holder = new GroupHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		setGropView(groupPosition, holder);
		// The background and fold icon are set on every bind, because recycled rows may carry the
		// other state.
		if (isExpanded) {
			convertView.setBackgroundResource(R.drawable.selector_my_task_expand_item);
			holder.flod.setImageResource(R.drawable.ico_personal_task_unflod);
		} else {
			convertView.setBackgroundResource(R.drawable.selector_my_task_item);
			holder.flod.setImageResource(R.drawable.ico_personal_task_flod);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Both group and child binding read mList, so the notify call redraws every row from the new
	 * list.
	 */
	public void setList(List<AppSTask> list) {

		mList = list;
		notifyDataSetChanged();
	}

}
