package obladex;

import com.obladex.uwk.widgets.Button;

// ButtonListener that does nothing. Can be extended
// and only the listener needed can be overridden.
class NoOpButtonListener implements Button.ButtonListener {
    final MainWindow w;
    NoOpButtonListener(MainWindow w) {
        this.w = w;
    }
    @Override public void buttonPressed(Button self) {
    }
    @Override public void buttonReleased(Button self) {
    }
}
