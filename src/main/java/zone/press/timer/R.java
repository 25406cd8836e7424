package zone.press.timer;

/**
 * Resource identifiers.
 */
public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int widget_action = 0x7f06005a;
        public static int widget_status = 0x7f06005b;
        public static int widget_title = 0x7f06005c;
    }

    public static final class layout {

        private layout() {
        }

        public static int timer_widget = 0x7f080009;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_timer = 0x7f050006;
    }

    public static final class xml {

        private xml() {
        }

        public static int timer_widget_info = 0x7f0c0000;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 0x7f0a0000;
    }
}
