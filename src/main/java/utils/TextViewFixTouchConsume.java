/*
 * Provides one shared movement method that a TextView can use to make its spans clickable while
 * letting touches outside the links reach the views around it.
 */
package utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link handling for text views that sit inside clickable or scrolling parents.
 */
public class TextViewFixTouchConsume {

    /**
     * Hands a tap on a link span to the span, and leaves every other touch to the parents
     * instead of consuming it.
     */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {

        private static LinkTouchMovementMethod instance;

        public static LinkTouchMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Moves, cancels and all other actions are refused, so a parent can scroll or handle a
            // drag that starts on the text.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            Layout layout = widget.getLayout();
            // Shifts touch coordinates into text layout space by removing the padding and adding
            // the scroll; for example, x 50 with 10 padding and no scroll gives 40.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (links.length == 0) {
                return false;
            }
            // DOWN on a link returns true to claim the gesture so the matching UP arrives here;
            // only UP fires, and it fires the first span found at that offset.
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            }
            return true;
        }
    }
}
