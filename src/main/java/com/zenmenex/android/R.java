package com.zenmenex.android;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_salud_visual = 2131165340;
    }

    public static final class id {
        private id() {}

        public static int btnActivate = 2131230827;
        public static int btnActualizarPorIp = 2131230828;
        public static int btnBuy = 2131230829;
        public static int btnComprarLicencia = 2131230830;
        public static int btnDetener = 2131230831;
        public static int btnFuerte = 2131230832;
        public static int btnGuardarUbicacion = 2131230833;
        public static int btnIniciar = 2131230834;
        public static int btnMedia = 2131230835;
        public static int btnPermisoOverlay = 2131230836;
        public static int btnSuave = 2131230837;
        public static int edtLat = 2131230911;
        public static int edtLicenseKey = 2131230912;
        public static int edtLon = 2131230913;
        public static int prgActivation = 2131231101;
        public static int txtActivationStatus = 2131231230;
        public static int txtStatus = 2131231231;
    }

    public static final class layout {
        private layout() {}

        public static int activity_license_activation = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
