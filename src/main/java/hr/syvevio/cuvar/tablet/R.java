package hr.syvevio.cuvar.tablet;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int cuvar_icon = 0x7f010000;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f020000;

        private string() {
        }
    }
}
