/*
 * Inflates a notice panel into a given container and fills its header, content and button labels
 * from resource ids on each show call. Accept, cancel and dismiss all hide the panel and clear its
 * content, but only the two button clicks notify the registered listeners, passing the request
 * code from the latest show. If show is called again before the panel is cleared, the new message
 * is appended below the old one.
 */
package app.renverex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice panel with a header, a content text and accept/cancel buttons.
 */
public class NoticeView {

    private final String space = " ";
    /**
     * Two of these separate each message appended to content still on screen.
     */
    private final String newline = "\n";
    /**
     * Notified in insertion order; a listener added twice is called twice.
     */
    List<ConfirmListener> listeners;
    /**
     * Overwritten by each show, so a click reports only the most recent request.
     */
    private int requestCode;
    private Context context;
    private View rootView;
    private LinearLayout container;
    private TextView headerView;
    private TextView contentView;
    private Button cancelButton;
    private Button acceptButton;

    protected NoticeView(Context appContext, ViewGroup containerView) {
        context = appContext;
        listeners = new ArrayList<>();
        // With a non-null root, inflate attaches the layout to containerView and returns that
        // root, so the lookups below search the container.
        rootView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.aviso_cps, containerView);

        container = rootView.findViewById(R.id.llBaseAviso);
        headerView = rootView.findViewById(R.id.tvCabecera);
        contentView = rootView.findViewById(R.id.tvContenido);

        cancelButton = rootView.findViewById(R.id.bCancelar);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.setVisibility(View.GONE);
                // Emptied so the next show starts a fresh message instead of appending.
                contentView.setText("");
                for (ConfirmListener listener : listeners) {
                    listener.onCancel(requestCode);
                }
            }
        });

        acceptButton = rootView.findViewById(R.id.bAceptar);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.setVisibility(View.GONE);
                contentView.setText("");
                for (ConfirmListener listener : listeners) {
                    listener.onAccept(requestCode);
                }
            }
        });
    }

    public void show(int textHeader, int textContent, int textCancel,
                     int textAccept, int requestCode) {

        this.requestCode = requestCode;

        // Zero means no label resource: hide cancel, leaving a single-button notice.
        if (textCancel == 0) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(textCancel);
            cancelButton.setVisibility(View.VISIBLE);
        }

        // Accept always stays visible, falling back to the OK label.
        if (textAccept == 0) {
            textAccept = R.string.textoOk;
        }
        acceptButton.setText(textAccept);

        headerView.setText(textHeader);
        String oldContent = contentView.getText().toString();
        // Example: content "A" still showing, then show with "B" yields "A", a blank line, "B".
        if (!oldContent.equals("")) {
            oldContent += newline + newline;
        }
        contentView.setText(oldContent + context.getString(textContent));

        container.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }

    /**
     * Unlike the buttons, this notifies no listener; the caller gets the pending request code
     * instead.
     */
    public int dismiss() {
        container.setVisibility(View.GONE);
        contentView.setText("");
        return requestCode;
    }

    public void addListener(ConfirmListener listener) {
        listeners.add(listener);
    }
}
