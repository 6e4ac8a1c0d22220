/*
 * Feeds a spinner with rows that pair each string from the list with one shared icon. The
 * collapsed view and the drop-down rows both go through the same binding, so they look identical.
 */
package pt.torvelio.pdv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PrinterAdapter extends ArrayAdapter<String> {
  private Context context;
  private int iconResId;
  private List<String> items;

  public PrinterAdapter(Context context, List<String> items, int iconResId) {
    super(context, R.layout.spinner_item, items);
    this.context = context;
    this.items = items;
    this.iconResId = iconResId;
  }

  private View bindView(int position, View view, ViewGroup parent) {
    // A recycled row is reused as is; only a null view causes the row layout to be inflated.
    if (view == null) {
      final var inflater = LayoutInflater.from(this.context);
      view = inflater.inflate(R.layout.spinner_item, parent, false);
    }

    // Both lookups assume the layout has an image view and a text view with these ids; the
    // assignments fail otherwise.
    final ImageView spinnerImage = view.findViewById(R.id.spinner_icon);
    final TextView spinnerText = view.findViewById(R.id.spinner_text);
    spinnerImage.setImageResource(this.iconResId);
    spinnerText.setText(this.items.get(position));

    return view;
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    return bindView(position, view, parent);
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    return bindView(position, view, parent);
  }
}
