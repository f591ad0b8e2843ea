/*
 * Adapter for a 12-key number pad in a RecyclerView. Position 9 shows the delete key, position 11
 * the confirm key, and every other position shows its label from items. Click handlers are
 * attached once per holder at creation and read the holder's adapter position at click time. They
 * map it to a digit, or to a delete or confirm event, for the OnKeyClickListener.
 * setConfirmKeyEnabled stores a flag and rebinds only the confirm key, so it is drawn as enabled
 * or disabled.
 */
package com.briribex.android.signhere.widget.numberkeyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import java.util.List;

import kotlin.Unit;

public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder> {

	private Context context;
	/**
	 * One label per position; the entries at 9 and 11 are never shown.
	 */
	private List<String> items;

	private boolean confirmEnabled;

	private OnKeyClickListener keyListener;

	public KeyboardAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
		this.confirmEnabled = false;
	}

	private void bindClickListeners(@NonNull KeyViewHolder holder) {
		// Each handler checks keyListener at click time, so a listener set after the holders were
		// created still gets events; the clickWithTrigger extension is given a trigger of 600.
		ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(holder.numberText, 600L), view -> {
			if (keyListener != null) {
				keyListener.onNumberClick(getNumberForPosition(holder.getAdapterPosition()));
			}
			return Unit.INSTANCE;
		});

		ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(holder.deleteKey, 600L), view -> {
			if (keyListener != null) {
				keyListener.onDelete();
			}
			return Unit.INSTANCE;
		});

		ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(holder.confirmKey, 600L), view -> {
			if (keyListener != null) {
				keyListener.onConfirm();
			}
			return Unit.INSTANCE;
		});
	}

	@Override
	public void onBindViewHolder(@NonNull KeyViewHolder holder, int position) {

		// The holder's adapter position decides which key this cell becomes.
		int currentPosition = holder.getAdapterPosition();
		if (currentPosition == 9) {
			holder.deleteKey.setVisibility(View.VISIBLE);
			holder.numberText.setVisibility(View.GONE);
		} else if (currentPosition == 11) {
			holder.confirmKey.setVisibility(View.VISIBLE);
			holder.numberText.setVisibility(View.GONE);

			// When disabled, the icon is hidden but keeps its space, and the key stops taking
			// clicks, so onConfirm is not sent.
			if (confirmEnabled) {
				holder.confirmIcon.setVisibility(View.VISIBLE);
				holder.confirmKey.setClickable(true);
			} else {
				holder.confirmIcon.setVisibility(View.INVISIBLE);
				holder.confirmKey.setClickable(false);
			}
		} else {
			String label = items.get(currentPosition);
			holder.numberText.setText(label);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@NonNull
	@Override
	public KeyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(context).inflate(2131493031, viewGroup, false);

		KeyViewHolder vh = new KeyViewHolder(v);
		bindClickListeners(vh);

		return vh;
	}

	static class KeyViewHolder extends RecyclerView.ViewHolder {

		public TextView numberText;
		public RelativeLayout deleteKey;
		private RelativeLayout confirmKey;
		private ImageView confirmIcon;

		public KeyViewHolder(@NonNull View itemView) {
			super(itemView);

			numberText = itemView.findViewById(R.id.tv_number);
			deleteKey = itemView.findViewById(R.id.ll_deletekey_out);
			confirmKey = itemView.findViewById(R.id.ll_confirmkey_out);
			confirmIcon = itemView.findViewById(R.id.iv_confirmicon);
		}
	}

	public void setConfirmKeyEnabled(boolean enabled) {
		confirmEnabled = enabled;
		// Position 11 is the confirm key, so only that cell is rebound.
		notifyItemChanged(11);
	}

	public void setOnKeyClickListener(OnKeyClickListener listener) {
		this.keyListener = listener;
	}

	public interface OnKeyClickListener {
		void onNumberClick(int number);

		void onDelete();

		void onConfirm();
	}

	/**
	 * Positions 0 to 8 give 1 to 9, and 10 gives 0; e.g. position 4 gives 5. Any other position,
	 * including the -1 a detached holder reports, gives -1, which is not a digit.
	 */
	private int getNumberForPosition(int position) {
		if (position < 9) {
			return position + 1;
		} else if (position == 10) {
			return 0;
		}

		return -1;
	}
}
