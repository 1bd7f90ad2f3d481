package com.dalnomex.caro;

public final class R {
    private R() {}
    public static final class color {
        public static int activityBackground=0x7f06001b;
        public static int colorPrimary=0x7f060032;
        public static int iconBackground=0x7f060075;
        public static int splashscreen_background=0x7f0603ce;
        private color() {}
    }

    public static final class drawable {
        public static int assets_previewsample=0x7f080077;
        public static int assets_previewsample2=0x7f080078;
        public static int assets_sources_gallery_local=0x7f080079;
        public static int assets_weather_cloud=0x7f08007a;
        public static int assets_weather_cloudy=0x7f08007b;
        public static int assets_weather_day_cloudy=0x7f08007c;
        public static int assets_weather_day_rain=0x7f08007d;
        public static int assets_weather_day_showers=0x7f08007e;
        public static int assets_weather_day_snow=0x7f08007f;
        public static int assets_weather_day_sunny=0x7f080080;
        public static int assets_weather_day_thunderstorm=0x7f080081;
        public static int assets_weather_fog=0x7f080082;
        public static int assets_weather_ic_date=0x7f080083;
        public static int assets_weather_ic_location_solid=0x7f080084;
        public static int assets_weather_night_clear=0x7f080085;
        public static int assets_weather_night_cloudy=0x7f080086;
        public static int assets_weather_night_rain=0x7f080087;
        public static int assets_weather_night_showers=0x7f080088;
        public static int assets_weather_night_snow=0x7f080089;
        public static int assets_weather_night_thunderstorm=0x7f08008a;
        public static int assets_weather_stars=0x7f08008b;
        public static int ic_launcher_background=0x7f08010e;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0801cc;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0801cd;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0801ce;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801cf;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801d0;
        public static int rn_edit_text_material=0x7f0801e2;
        public static int splashscreen_logo=0x7f0801e4;
        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port=0x7f0b004a;
        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_background=0x7f0f0001;
        public static int ic_launcher_foreground=0x7f0f0002;
        public static int ic_launcher_monochrome=0x7f0f0003;
        public static int ic_launcher_round=0x7f0f0004;
        private mipmap() {}
    }

    public static final class raw {
        public static int assets_testaudio_testa=0x7f110000;
        public static int assets_testaudio_testb=0x7f110001;
        public static int keep=0x7f110002;
        private raw() {}
    }

    public static final class string {
        public static int app_name=0x7f12001d;
        public static int expo_runtime_version=0x7f1200b5;
        public static int react_native_dev_server_ip=0x7f120149;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f13000d;
        public static int Theme_App_SplashScreen=0x7f1302ba;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config=0x7f150006;
        private xml() {}
    }

}
