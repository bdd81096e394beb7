package com.jalmelia.lector;

public final class R {

    public static final class color {
        public static int fondo = 2130837508;
        public static int icono_fondo = 2130837509;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_audifonos = 2130968576;
        public static int ic_aviso = 2130968577;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {
        }
    }

    public static final class style {
        public static int Tema = 2131361792;
        private style() {
        }
    }

    private R() {
    }
}
