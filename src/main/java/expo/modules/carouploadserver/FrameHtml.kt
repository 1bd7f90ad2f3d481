package expo.modules.carouploadserver

/**
 * 副屏电子相框 Web App：照片轮播 + 左下角信息面板（时钟/日期/天气）+ 夜间翻页钟。
 *
 * ⚠️ 纯 ES5、无模板字符串、无 fetch/Promise、相对 `/path` 取文件。
 */
val FRAME_HTML: String = """<!DOCTYPE html>
<html lang="zh-CN">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
  <meta name="apple-mobile-web-app-capable" content="yes">
  <meta name="apple-mobile-web-app-title" content="Caro 副屏">
  <meta name="apple-mobile-web-app-status-bar-style" content="black-translucent">
  <meta name="format-detection" content="telephone=no">
  <title>Caro 副屏</title>
  <style>
    html, body {
      margin: 0; padding: 0; width: 100%; height: 100%;
      background: #0B0B0C; overflow: hidden;
    }
    body {
      -webkit-user-select: none;
      -webkit-tap-highlight-color: transparent;
      cursor: pointer;
    }
    /* ① 留白模糊底图：满屏固定 + 轻微放大，避免模糊后四周露黑边，也不影响画面居中 */
    #blurBg {
      position: fixed; top: 0; left: 0; width: 100%; height: 100%;
      background-color: #0B0B0C;
      background-repeat: no-repeat;
      background-position: 50% 50%;
      background-size: cover;
      opacity: 0;
      -webkit-transition: opacity 0.5s ease;
      -webkit-transform: scale(1.15);
      transform: scale(1.15);
      -webkit-filter: blur(24px) saturate(1.1) brightness(0.55);
    }
    /* ② 30% 黑遮罩：压住底图，让前景照片跳出来 */
    #dim {
      position: fixed; top: 0; left: 0; width: 100%; height: 100%;
      background: rgba(0, 0, 0, 0.3);
      opacity: 0;
      -webkit-transition: opacity 0.5s ease;
    }
    /* ③ 前景两层：**必须铺满且居中**（contain + 50% 50%） */
    .layer {
      position: absolute; top: 0; left: 0; right: 0; bottom: 0;
      background-repeat: no-repeat;
      background-position: 50% 50%;
      background-size: contain;
      opacity: 0;
      -webkit-transition: opacity 0.5s ease;
    }
    #counter {
      position: absolute; top: 14px; right: 18px;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      font-size: 12px; line-height: 1; letter-spacing: 0.08em;
      color: rgba(255,255,255,0.5);
      text-shadow: 0 1px 6px rgba(0,0,0,0.75);
    }
    #note {
      position: absolute; top: 40px; left: 0; right: 0;
      text-align: center; display: none;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      font-size: 12px; line-height: 1;
      color: rgba(255,255,255,0.42);
      text-shadow: 0 1px 6px rgba(0,0,0,0.75);
    }
    /* ④ 左下角装饰面板（复刻 ComboWidget）：单块底衬 + 左上/右上圆角，贴屏幕左下 */
    #panel {
      position: absolute; left: 0; bottom: 0;
      display: -webkit-box;
      display: -webkit-flex;
      display: flex;
      -webkit-box-align: end;
      -webkit-align-items: flex-end;
      align-items: flex-end;
      background-color: rgba(31, 29, 26, 0.6);
      border-top-left-radius: 12px;
      border-top-right-radius: 12px;
    }
    #panel.hide { opacity: 0; }
    .zone {
      -webkit-flex-shrink: 0;
      flex-shrink: 0;
      text-align: center;
    }
    #wxZone { display: none; }
    #wxIcon { display: block; margin: 0 auto; }
    #wxTemp {
      color: #FFFFFF; font-weight: 400;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      text-shadow: 0 1px 4px rgba(0,0,0,0.45);
    }
    #divider {
      width: 1px; background-color: rgba(255,255,255,0.25);
      -webkit-align-self: center; align-self: center;
      display: none;
    }
    #clock {
      color: #FFFFFF; font-weight: 600; letter-spacing: 0;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      text-shadow: 0 1px 4px rgba(0,0,0,0.45);
      text-align: center;
    }
    #date {
      color: rgba(255,255,255,0.75); font-weight: 400;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      text-shadow: 0 1px 4px rgba(0,0,0,0.45);
      text-align: center;
    }
    /* ⑤ 夜间翻页钟（复刻 NightClock）：纯黑底、两张方卡、卡上方左星期右日期 */
    #night {
      position: fixed; top: 0; left: 0; width: 100%; height: 100%;
      background: #000000; display: none; z-index: 1000;
    }
    #nInner {
      position: absolute; left: 0; right: 0; top: 50%;
      -webkit-transform: translateY(-50%);
      transform: translateY(-50%);
      text-align: center;
    }
    #nTop {
      text-align: center;
      color: rgba(212,197,169,0.72);
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      font-weight: 600; letter-spacing: 0;
      white-space: nowrap;
    }
    #nTop .lbl { display: inline-block; width: 50%; text-align: left; }
    #nTop .lbl.right { text-align: right; }
    #nRow { white-space: nowrap; text-align: center; }
    .card {
      display: inline-block; vertical-align: middle; position: relative;
      background-color: #1A1A1A;
      text-align: center;
    }
    .digit {
      display: block; width: 100%; text-align: center;
      color: #D4C5A9; font-weight: 800; letter-spacing: 0;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      -webkit-transform: scaleX(0.75);
      transform: scaleX(0.75);
    }
    #nGap {
      display: inline-block; vertical-align: middle; text-align: center;
      color: #D4C5A9; font-weight: 800;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
    }
    #nMer {
      position: absolute; left: 0; text-align: right;
      color: #D4C5A9; font-weight: 700; letter-spacing: 0;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      display: none;
    }
    #nHint {
      position: absolute; left: 0; right: 0; text-align: center;
      color: rgba(212,197,169,0.5); font-weight: 400; letter-spacing: 0;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
    }
    #msg {
      position: absolute; left: 24px; right: 24px; top: 50%; margin-top: -22px;
      text-align: center;
      font-family: -apple-system, Helvetica, Arial, sans-serif;
      font-size: 14px; line-height: 22px;
      color: #FF8A80;
      text-shadow: 0 1px 8px rgba(0,0,0,0.85);
      display: none;
    }
  </style>
</head>
<body>
<div id="blurBg"></div>
<div id="dim"></div>
<div id="photoA" class="layer"></div>
<div id="photoB" class="layer"></div>
<div id="counter"></div>
<div id="note"></div>

<div id="panel">
  <div id="wxZone" class="zone">
    <img id="wxIcon" alt="">
    <div id="wxTemp"></div>
  </div>
  <div id="divider"></div>
  <div class="zone">
    <div id="clock"></div>
    <div id="date"></div>
  </div>
</div>

<div id="night">
  <div id="nInner">
    <div id="nTop"><span class="lbl" id="nWeek"></span><span class="lbl right" id="nDate"></span></div>
    <div id="nRow">
      <div class="card" id="nCardH"><span class="digit" id="nHour"></span><span id="nMer"></span></div>
      <div id="nGap"><span id="nColon">:</span></div>
      <div class="card" id="nCardM"><span class="digit" id="nMin"></span></div>
    </div>
    <div id="nHint">轻触屏幕显示幻灯片</div>
  </div>
</div>
<div id="msg"></div>
<script>
(function () {
  "use strict";

  var DEFAULT_SEC = 15;
  var MIN_SEC = 5;
  var MAX_SEC = 300;
  var LOAD_TIMEOUT_MS = 25000;
  var RETRY_MS = 10000;
  var LIST_REFRESH_MS = 600000;
  var SETTINGS_POLL_MS = 60000;
  var WX_REFRESH_MS = 600000;
  var NIGHT_CHECK_MS = 60000;
  var PREFETCH_COUNT = 5;
  var NIGHT_DISMISS_MS = 5 * 60 * 1000;
  // 白天面板的尺寸基准：`min(innerWidth, innerHeight) * 0.055`
  //（按 `innerWidth / 393` 时，iPad 2 上时钟被放到 76px，用户反馈偏大）。

  var blurEl = document.getElementById("blurBg");
  var dimEl = document.getElementById("dim");
  var layerA = document.getElementById("photoA");
  var layerB = document.getElementById("photoB");
  var counterEl = document.getElementById("counter");
  var noteEl = document.getElementById("note");
  var panelEl = document.getElementById("panel");
  var wxZoneEl = document.getElementById("wxZone");
  var wxIconEl = document.getElementById("wxIcon");
  var wxTempEl = document.getElementById("wxTemp");
  var dividerEl = document.getElementById("divider");
  var clockEl = document.getElementById("clock");
  var dateEl = document.getElementById("date");
  var nightEl = document.getElementById("night");
  var nInnerEl = document.getElementById("nInner");
  var nTopEl = document.getElementById("nTop");
  var nWeekEl = document.getElementById("nWeek");
  var nDateEl = document.getElementById("nDate");
  var nCardHEl = document.getElementById("nCardH");
  var nCardMEl = document.getElementById("nCardM");
  var nHourEl = document.getElementById("nHour");
  var nMinEl = document.getElementById("nMin");
  var nColonEl = document.getElementById("nColon");
  var nGapEl = document.getElementById("nGap");
  var nMerEl = document.getElementById("nMer");
  var nHintEl = document.getElementById("nHint");
  var msgEl = document.getElementById("msg");

  // ── 能力探测（赋值再读回，别只看类型）──
  function supportsCssProp(prop, value) {
    var probe = document.createElement("div");
    if (!probe.style) { return false; }
    if (typeof probe.style[prop] === "undefined") { return false; }
    try {
      probe.style[prop] = value;
    } catch (e) {
      return false;
    }
    return probe.style[prop] !== "" && probe.style[prop] !== undefined;
  }
  var canFilter = supportsCssProp("webkitFilter", "blur(1px)") ||
                  supportsCssProp("filter", "blur(1px)");
  var canFade = supportsCssProp("webkitTransition", "opacity 1s linear") ||
                supportsCssProp("transition", "opacity 1s linear");

  if (!canFade) {
    layerA.style.webkitTransitionDuration = "0s";
    layerA.style.transitionDuration = "0s";
    layerB.style.webkitTransitionDuration = "0s";
    layerB.style.transitionDuration = "0s";
    blurEl.style.webkitTransitionDuration = "0s";
    blurEl.style.transitionDuration = "0s";
  }

  // ── 参数（ES5：手工解析 location.search）──
  function queryParam(name) {
    var search = location.search;
    if (!search || search.length < 2) { return ""; }
    var pairs = search.substring(1).split("&");
    for (var i = 0; i < pairs.length; i++) {
      var eq = pairs[i].indexOf("=");
      var k = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
      if (k !== name) { continue; }
      var v = eq < 0 ? "" : pairs[i].substring(eq + 1);
      try { return decodeURIComponent(v); } catch (e) { return v; }
    }
    return "";
  }

  function clampInt(raw, min, max, dflt) {
    var n = parseInt(raw, 10);
    if (isNaN(n)) { return dflt; }
    return n < min ? min : (n > max ? max : n);
  }

  function hhmm(raw, dflt) {
    if (typeof raw !== "string" || raw.length !== 4) { return dflt; }
    var hh = parseInt(raw.substring(0, 2), 10);
    var mm = parseInt(raw.substring(2, 4), 10);
    if (isNaN(hh) || isNaN(mm) || hh > 23 || mm > 59) { return dflt; }
    return raw;
  }

  var OPTS = {
    sec: clampInt(queryParam("sec"), MIN_SEC, MAX_SEC, DEFAULT_SEC),
    fit: queryParam("fit") === "dir" ? "dir" : "all",
    clock: queryParam("clock") !== "0",
    wx: queryParam("wx") !== "0",
    blur: queryParam("blur") !== "0",
    night: queryParam("night") !== "0",
    n1: hhmm(queryParam("n1"), "2200"),
    n2: hhmm(queryParam("n2"), "0800"),
    /** 信息块大小：s / m / l（默认 m，不进 URL） */
    sz: queryParam("sz") === "s" ? "s" : (queryParam("sz") === "l" ? "l" : "m")
  };
  var slideMs = OPTS.sec * 1000;
  var manifestVersion = 0;
  var settingsSeen = false;

  var front = layerA;
  var back = layerB;
  var photos = [];
  var dims = [];
  var order = [];
  var pos = -1;
  var started = false;
  var slideTimer = null;
  var listRequest = null;
  var clockVisible = OPTS.clock;
  var nightActive = false;
  var nightSuppressedUntil = 0;
  var fallbackAll = false;
  var blurNoteShown = false;
  var weather = null;       // {icon, text}
  var dayMetrics = null;    // 白天面板的尺寸
  var nightMetrics = null;  // 夜间钟的尺寸

  var WEEKDAYS = ["周日", "周一", "周二", "周三", "周四", "周五", "周六"];

  function pad2(n) { return n < 10 ? "0" + n : "" + n; }

  // ── 文案（复刻 dateFormat.ts 默认：12h + zh + compact 日期）──
  function clock12(d) {
    var h = d.getHours();
    var h12 = h % 12 || 12;
    return h12 + ":" + pad2(d.getMinutes()) + " " + (h < 12 ? "AM" : "PM");
  }
  function dateText(d, withWeekday) {
    var s = (d.getMonth() + 1) + "月" + d.getDate() + "日";
    if (withWeekday) { s += WEEKDAYS[d.getDay()]; }
    return s;
  }
  function weekdayText(d) { return WEEKDAYS[d.getDay()]; }

  // ── 尺寸：白天面板（以 `min(w,h)` 为基准 + 信息块大小分级）──
  //
  // 为什么不再用 `innerWidth / 393`：iPad 2 横屏 1024 宽时 k≈2.6，时钟被放大到 76px，
  // 用户反馈"这块偏大"。改成以屏幕**短边**为基准（横竖屏一致），并给出 小/中/大 三档：
  //   时钟 = clamp(min(w,h) * 0.055 * mul, 22, 96)   mul: 小 0.8 / 中 1.0 / 大 1.2
  //   日期 = 时钟 * 0.62；温度 = 时钟 * 0.60；图标 = 时钟 * 1.15；分隔线高 = 时钟 * 1.55
  // 面板内边距 / 圆角 / 外边距**全部跟着时钟字号**等比缩放（不再单独用 k）。
  // 1204×768 → 中档：时钟 ≈ 42px（原来 76px），小 34px，大 51px。
  function sizeMul() {
    return OPTS.sz === "s" ? 0.8 : (OPTS.sz === "l" ? 1.2 : 1.0);
  }

  function layoutDay() {
    var base = Math.min(window.innerWidth, window.innerHeight);
    var clockFS = base * 0.055 * sizeMul();
    if (clockFS < 22) { clockFS = 22; }
    if (clockFS > 96) { clockFS = 96; }

    var timeFS = Math.round(clockFS);
    var dateFS = Math.round(clockFS * 0.62);
    var tempFS = Math.round(clockFS * 0.60);
    var iconSize = Math.round(clockFS * 1.15);
    var dividerH = Math.round(clockFS * 1.55);
    // 下面这些原来是 10/18/22/12/12/12/8（相对 29px 时钟）⇒ 换成相对时钟的比例
    var padV = Math.round(clockFS * 0.34);
    var padL = Math.round(clockFS * 0.62);
    var padR = Math.round(clockFS * 0.76);
    var radius = Math.round(clockFS * 0.41);
    var gap = Math.round(clockFS * 0.41);
    var marginL = Math.round(clockFS * 0.41);
    var bottom = Math.round(clockFS * 0.28);

    dayMetrics = { timeFS: timeFS, dateFS: dateFS, clockFS: clockFS };

    panelEl.style.paddingTop = padV + "px";
    panelEl.style.paddingBottom = padV + "px";
    panelEl.style.paddingLeft = padL + "px";
    panelEl.style.paddingRight = padR + "px";
    panelEl.style.marginLeft = marginL + "px";
    panelEl.style.bottom = bottom + "px";
    panelEl.style.borderTopLeftRadius = radius + "px";
    panelEl.style.borderTopRightRadius = radius + "px";

    wxIconEl.style.width = iconSize + "px";
    wxIconEl.style.height = iconSize + "px";
    wxTempEl.style.fontSize = tempFS + "px";
    wxTempEl.style.lineHeight = Math.round(tempFS * 1.2) + "px";
    wxTempEl.style.marginTop = Math.round(-2 * (clockFS / 29)) + "px";

    dividerEl.style.height = dividerH + "px";
    dividerEl.style.marginLeft = gap + "px";
    dividerEl.style.marginRight = gap + "px";

    clockEl.style.fontSize = timeFS + "px";
    clockEl.style.lineHeight = Math.round(timeFS * 1.15) + "px";
    clockEl.style.minWidth = Math.round(timeFS * 3.6) + "px";
    dateEl.style.fontSize = dateFS + "px";
    dateEl.style.lineHeight = Math.round(dateFS * 1.25) + "px";
    dateEl.style.marginTop = Math.round(2 * (clockFS / 29)) + "px";
  }

  // ── 尺寸：夜间翻页钟（复刻 NightClock 的比例）──
  function layoutNight() {
    var w = window.innerWidth;
    var h = window.innerHeight;
    var FIT = 0.65;
    var LABEL_FONT_RATIO = 0.085;
    var LABEL_BOX_RATIO = LABEL_FONT_RATIO * 1.25;
    var LABEL_GAP_RATIO = 0.042;
    var GAP_RATIO = 0.17;
    var RADIUS_RATIO = 0.042;
    var DIGIT_MAX_HEIGHT_RATIO = 0.8;
    var COLON_RATIO = 0.72;
    var DIGIT_FILL = 0.65;
    var DIGIT_ADVANCE_EM = 0.62;
    var DIGIT_TRACK_EM = -0.04;
    var DIGIT_CONDENSE_X = 0.75;
    var MERIDIEM_FONT_RATIO = 0.115;
    var MERIDIEM_WIDTH_EM = 1.85;
    var MERIDIEM_FIT = 0.92;
    var MERIDIEM_ALIGN_SHIFT_RATIO = 0.037;
    var HINT_FONT_RATIO = 0.055;
    var HINT_BOTTOM_RATIO = 0.1;

    var unitW = 2 + GAP_RATIO;
    var unitH = LABEL_BOX_RATIO + LABEL_GAP_RATIO + 1;
    var cardH = Math.min((h * FIT) / unitH, (w * FIT) / unitW);
    var cardW = cardH;
    var gap = GAP_RATIO * cardH;
    var radius = RADIUS_RATIO * cardH;
    var labelFS = LABEL_FONT_RATIO * cardH;
    var labelBox = LABEL_BOX_RATIO * cardH;
    var labelGap = LABEL_GAP_RATIO * cardH;

    var effAdvance = (DIGIT_ADVANCE_EM + DIGIT_TRACK_EM) * DIGIT_CONDENSE_X;
    var digitFS = Math.min((cardW * DIGIT_FILL) / (2 * effAdvance), DIGIT_MAX_HEIGHT_RATIO * cardH);
    var digitLine = Math.round(digitFS * 1.1);
    var colonFS = digitFS * COLON_RATIO;
    var digitW = 2 * effAdvance * digitFS;
    var digitLeft = Math.max(0, (cardW - digitW) / 2);
    var meridiemFS = Math.min(
      MERIDIEM_FONT_RATIO * cardH,
      (digitLeft * MERIDIEM_FIT) / MERIDIEM_WIDTH_EM
    );
    var hintFS = HINT_FONT_RATIO * cardH;

    nightMetrics = { cardH: cardH, digitFS: digitFS };

    nTopEl.style.fontSize = labelFS + "px";
    nTopEl.style.lineHeight = labelBox + "px";
    nTopEl.style.height = labelBox + "px";
    nTopEl.style.marginBottom = labelGap + "px";

    nCardHEl.style.width = cardW + "px";
    nCardHEl.style.height = cardH + "px";
    nCardHEl.style.borderRadius = radius + "px";
    nCardMEl.style.width = cardW + "px";
    nCardMEl.style.height = cardH + "px";
    nCardMEl.style.borderRadius = radius + "px";

    nHourEl.style.fontSize = digitFS + "px";
    nHourEl.style.lineHeight = cardH + "px";
    nHourEl.style.letterSpacing = Math.round(digitFS * DIGIT_TRACK_EM) + "px";
    nMinEl.style.fontSize = digitFS + "px";
    nMinEl.style.lineHeight = cardH + "px";
    nMinEl.style.letterSpacing = Math.round(digitFS * DIGIT_TRACK_EM) + "px";

    nGapEl.style.width = gap + "px";
    nColonEl.style.fontSize = colonFS + "px";
    nColonEl.style.lineHeight = Math.round(colonFS * 1.1) + "px";

    nMerEl.style.fontSize = meridiemFS + "px";
    nMerEl.style.lineHeight = Math.round(meridiemFS * 1.25) + "px";
    nMerEl.style.right = Math.round(cardW - digitLeft - cardH * MERIDIEM_ALIGN_SHIFT_RATIO) + "px";
    nMerEl.style.bottom = Math.round(cardH * 0.04) + "px";

    nHintEl.style.fontSize = hintFS + "px";
    nHintEl.style.lineHeight = Math.round(hintFS * 1.4) + "px";
    nHintEl.style.bottom = Math.round(HINT_BOTTOM_RATIO * cardH) + "px";
  }

  function layoutAll() {
    layoutDay();
    layoutNight();
    tickClock();
  }

  // ── 时钟/日期刷新（每秒）──
  function tickClock() {
    var d = new Date();
    var hm = clock12(d);
    clockEl.innerHTML = "";
    clockEl.appendChild(document.createTextNode(hm));
    dateEl.innerHTML = "";
    dateEl.appendChild(document.createTextNode(dateText(d, true)));

    var h = d.getHours();
    nHourEl.innerHTML = "";
    nHourEl.appendChild(document.createTextNode(pad2(h % 12 || 12)));
    nMinEl.innerHTML = "";
    nMinEl.appendChild(document.createTextNode(pad2(d.getMinutes())));
    nWeekEl.innerHTML = "";
    nWeekEl.appendChild(document.createTextNode(weekdayText(d)));
    nDateEl.innerHTML = "";
    nDateEl.appendChild(document.createTextNode(dateText(d, false)));
    if (h < 12) {
      nMerEl.innerHTML = "AM";
      nMerEl.style.display = "block";
    } else {
      nMerEl.innerHTML = "PM";
      nMerEl.style.display = "block";
    }
  }

  function updateCounter() {
    if (order.length === 0) { counterEl.innerHTML = "0 / 0"; return; }
    counterEl.innerHTML = (pos + 1) + " / " + order.length;
  }

  function showError(text) {
    msgEl.innerHTML = "";
    msgEl.appendChild(document.createTextNode(text));
    msgEl.style.display = "block";
  }
  function hideError() { msgEl.style.display = "none"; }

  function showNoteOnce(text) {
    if (blurNoteShown) { return; }
    blurNoteShown = true;
    noteEl.innerHTML = "";
    noteEl.appendChild(document.createTextNode(text));
    noteEl.style.display = "block";
    setTimeout(function () { noteEl.style.display = "none"; }, 8000);
  }

  // ── 天气（主机推过来的，`/weather.json`）──
  function applyWeather(data) {
    var on = OPTS.wx && data && !data.error && data.icon;
    if (!on) {
      wxZoneEl.style.display = "none";
      dividerEl.style.display = "none";
      weather = null;
      return;
    }
    weather = data;
    wxIconEl.src = "/wx/" + data.icon + ".png";
    wxTempEl.innerHTML = "";
    wxTempEl.appendChild(document.createTextNode(data.text || (data.temp !== undefined ? data.temp + "°C" : "")));
    wxZoneEl.style.display = "block";
    dividerEl.style.display = "block";
  }

  var weatherRequest = null;
  function loadWeather() {
    if (!OPTS.wx) { applyWeather(null); return; }
    if (weatherRequest && weatherRequest.readyState !== 4) { return; }
    var xhr = new XMLHttpRequest();
    weatherRequest = xhr;
    xhr.onreadystatechange = function () {
      if (xhr.readyState !== 4) { return; }
      var data = null;
      try { data = JSON.parse(xhr.responseText); } catch (e) { data = null; }
      applyWeather(data);
    };
    xhr.open("GET", "/weather.json?v=" + (new Date()).getTime(), true);
    xhr.send(null);
  }

  // ── 留白模糊底图（64 → 128 → 纯黑）──
  function blurUrl(src, w) {
    if (/([?&])w=\d+/.test(src)) { return src.replace(/([?&])w=\d+/, "$1w=" + w); }
    return src + (src.indexOf("?") < 0 ? "?w=" + w : "&w=" + w);
  }

  function setBlur(src) {
    if (!canFilter) {
      blurEl.style.opacity = "0";
      return;
    }
    var tried128 = false;
    var img = new Image();
    img.onload = function () {
      blurEl.style.backgroundImage = "url('" + img.src + "')";
      applyBlurVisibility();
    };
    img.onerror = function () {
      if (!tried128) {
        tried128 = true;
        img.src = blurUrl(src, 128);
        return;
      }
      blurEl.style.opacity = "0";
      showNoteOnce("模糊背景加载失败，已用纯黑");
    };
    img.src = blurUrl(src, 64);
  }

  function applyBlurVisibility() {
    var on = OPTS.blur && canFilter && !nightActive;
    blurEl.style.opacity = on ? "1" : "0";
    dimEl.style.opacity = on ? "1" : "0";
  }

  // ── 方向筛选（fit=dir）──
  function isLandscape() { return window.innerWidth >= window.innerHeight; }

  function buildOrder() {
    order = [];
    var i;
    if (OPTS.fit !== "dir") {
      for (i = 0; i < photos.length; i++) { order.push(i); }
      fallbackAll = false;
      return;
    }
    var land = isLandscape();
    for (i = 0; i < photos.length; i++) {
      var d = dims[i];
      var w = d ? d[0] : 0;
      var h = d ? d[1] : 0;
      if (!w || !h) { order.push(i); continue; }
      if (land ? (w >= h) : (h > w)) { order.push(i); }
    }
    if (order.length === 0) {
      for (i = 0; i < photos.length; i++) { order.push(i); }
      fallbackAll = true;
    } else {
      fallbackAll = false;
    }
  }

  function rememberCurrentPhotoIndex() {
    if (pos >= 0 && pos < order.length) { return order[pos]; }
    return -1;
  }

  function restorePosition(photoIndex) {
    if (photoIndex < 0) { pos = -1; return; }
    for (var i = 0; i < order.length; i++) {
      if (order[i] === photoIndex) { pos = i; return; }
    }
    pos = -1;
  }

  function updateFallbackNote() {
    if (fallbackAll) {
      noteEl.innerHTML = "";
      noteEl.appendChild(document.createTextNode("当前方向没有同向照片，已显示全部"));
      noteEl.style.display = "block";
      setTimeout(function () {
        if (fallbackAll) { noteEl.style.display = "none"; }
      }, 8000);
    }
  }

  var resizeTimer = null;
  function onViewportChange() {
    if (resizeTimer) { clearTimeout(resizeTimer); }
    resizeTimer = setTimeout(function () {
      layoutAll();
      if (!started) { return; }
      var current = rememberCurrentPhotoIndex();
      buildOrder();
      restorePosition(current);
      updateCounter();
      updateFallbackNote();
      if (!nightActive) { advance(); }
    }, 300);
  }

  // ── 轮播（固定淡入淡出 + 预取后面 5 张）──
  function scheduleNext() {
    if (slideTimer) { clearTimeout(slideTimer); }
    slideTimer = setTimeout(advance, slideMs);
  }

  function prefetchFrom(startPos) {
    if (order.length === 0) { return; }
    var n = Math.min(PREFETCH_COUNT, order.length - 1);
    for (var i = 1; i <= n; i++) {
      var src = photos[order[(startPos + i) % order.length]];
      if (!src) { continue; }
      var img = new Image();
      img.src = src;   // onload 后引用即丢，只借浏览器 HTTP 缓存
    }
  }

  function advance() {
    if (nightActive) { scheduleNext(); return; }
    if (order.length === 0) { loadList(false); return; }

    var nextPos = (pos + 1) % order.length;
    var src = photos[order[nextPos]];
    if (!src) { scheduleNext(); return; }

    var img = new Image();
    var settled = false;

    var guard = setTimeout(function () {
      if (settled) { return; }
      settled = true;
      pos = nextPos;
      updateCounter();
      showError("第 " + (pos + 1) + " 张加载超时，10 秒后自动重试");
      slideTimer = setTimeout(advance, RETRY_MS);
    }, LOAD_TIMEOUT_MS);

    img.onload = function () {
      if (settled) { return; }
      settled = true;
      clearTimeout(guard);
      setBlur(src);
      back.style.backgroundImage = "url('" + src + "')";
      back.style.opacity = "1";
      front.style.opacity = "0";
      var swap = front;
      front = back;
      back = swap;

      pos = nextPos;
      updateCounter();
      hideError();
      prefetchFrom(nextPos);
      scheduleNext();
    };

    img.onerror = function () {
      if (settled) { return; }
      settled = true;
      clearTimeout(guard);
      pos = nextPos;
      updateCounter();
      showError("第 " + (pos + 1) + " 张加载失败，10 秒后自动重试");
      slideTimer = setTimeout(advance, RETRY_MS);
    };

    img.src = src;
  }

  // ── 夜间时钟（用 iPad 本地时间；点一下隐藏 5 分钟，同 NightClockHost）──
  function hhmmToMinutes(s) {
    return parseInt(s.substring(0, 2), 10) * 60 + parseInt(s.substring(2, 4), 10);
  }

  function inNightWindow() {
    var d = new Date();
    var nowMin = d.getHours() * 60 + d.getMinutes();
    var a = hhmmToMinutes(OPTS.n1);
    var b = hhmmToMinutes(OPTS.n2);
    if (a === b) { return false; }
    return a < b ? (nowMin >= a && nowMin < b) : (nowMin >= a || nowMin < b);
  }

  function updateNight() {
    var suppressed = Date.now() < nightSuppressedUntil;
    var active = OPTS.night && inNightWindow() && !suppressed;
    if (active === nightActive) { return; }
    nightActive = active;
    if (active) {
      if (slideTimer) { clearTimeout(slideTimer); slideTimer = null; }
      layoutNight();
      tickClock();
      nightEl.style.display = "block";
      layerA.style.opacity = "0";
      layerB.style.opacity = "0";
      applyBlurVisibility();
    } else {
      nightEl.style.display = "none";
      front.style.opacity = "1";
      back.style.opacity = "0";
      applyBlurVisibility();
      advance();
    }
  }

  // ── 清单 ──
  var HOST_LOST_TEXT = "连不上主机：主机 IP 可能变了。请在主机上打开「让 iPad 当屏幕」查看新地址";

  function loadList(first) {
    if (listRequest && listRequest.readyState !== 4) { return; }
    if (first) { hideError(); }
    var xhr = new XMLHttpRequest();
    listRequest = xhr;

    xhr.onreadystatechange = function () {
      if (xhr.readyState !== 4) { return; }

      var retry = function (text) {
        showError(text);
        setTimeout(function () { loadList(false); }, RETRY_MS);
      };

      if (xhr.status !== 200) {
        retry(HOST_LOST_TEXT);
        return;
      }

      var data = null;
      try { data = JSON.parse(xhr.responseText); } catch (e) { data = null; }

      if (!data || !data.photos || data.photos.length === 0) {
        retry(data && data.error ? data.error : HOST_LOST_TEXT);
        return;
      }

      var current = rememberCurrentPhotoIndex();
      photos = data.photos;
      dims = data.dims || [];
      buildOrder();

      if (!started) {
        started = true;
        pos = -1;
        hideError();
        updateCounter();
        if (!nightActive) { advance(); }
      } else {
        restorePosition(current);
        updateCounter();
      }
    };

    lastListAt = Date.now(); // 记录上次拉清单的时间（10 分钟补拉用）
    xhr.open("GET", "/photos.json?v=" + (new Date()).getTime(), true);
    xhr.send(null);
  }

  // ── 自适应轮询（上线即刷新）──
  //
  // 原来固定 60 秒拉一次 `/api/frame/settings`；刚打开/刚唤醒那 2 分钟内主机可能已经改过
  // 设置，用户要干等一分钟。现在：
  //   · boot 起 2 分钟内 **每 10 秒**一次（fastUntil），之后回到 60 秒
  //   · visibilitychange(visible) / online / pageshow 都**立即**拉一次，并把 fast 窗口延长 60s
  //   · 版本没变但距上次拉图超过 10 分钟也补拉一次（长时间挂着不落后）
  // ⚠️ 全部 ES5：`var` + `function`，不用 fetch/Promise。
  var settingsRequest = null;
  var pollTimer = null;
  var fastUntil = 0;
  var lastListAt = 0;

  function bumpFastWindow() {
    var until = Date.now() + 60000;
    if (until > fastUntil) { fastUntil = until; }
  }

  function schedulePoll() {
    var interval = Date.now() < fastUntil ? 10000 : SETTINGS_POLL_MS;
    if (pollTimer) { clearTimeout(pollTimer); }
    pollTimer = setTimeout(function () {
      pollSettings();
      schedulePoll();
    }, interval);
  }

  /** 立即刷新一次（唤醒/联网/bfcache 恢复）并延长 fast 窗口 */
  function refreshNow() {
    bumpFastWindow();
    pollSettings();
    schedulePoll();
  }

  function pollSettings() {
    if (settingsRequest && settingsRequest.readyState !== 4) { return; }
    var xhr = new XMLHttpRequest();
    settingsRequest = xhr;
    xhr.onreadystatechange = function () {
      if (xhr.readyState !== 4) { return; }
      if (xhr.status !== 200) { return; }
      var data = null;
      try { data = JSON.parse(xhr.responseText); } catch (e) { data = null; }
      if (!data || data.error) { return; }
      applyServerSettings(data);
      // 设置没变但图已经挂了 10 分钟以上 ⇒ 补拉一次清单
      if (started && (Date.now() - lastListAt) > LIST_REFRESH_MS) {
        loadList(false);
      }
    };
    xhr.open("GET", "/api/frame/settings?v=" + (new Date()).getTime(), true);
    xhr.send(null);
  }

  function applyServerSettings(data) {
    var visualChanged = false;
    var timerChanged = false;

    var nextSec = clampInt(String(data.sec), MIN_SEC, MAX_SEC, OPTS.sec);
    if (nextSec !== OPTS.sec) {
      OPTS.sec = nextSec;
      slideMs = OPTS.sec * 1000;
      timerChanged = true;
    }
    if (typeof data.fit === "string") {
      var nextFit = data.fit === "dir" ? "dir" : "all";
      if (nextFit !== OPTS.fit) { OPTS.fit = nextFit; visualChanged = true; }
    }
    if (typeof data.clock === "boolean" && data.clock !== OPTS.clock) {
      OPTS.clock = data.clock;
      clockVisible = data.clock;
      panelEl.style.display = data.clock ? "" : "none";
    }
    if (typeof data.blur === "boolean" && data.blur !== OPTS.blur) {
      OPTS.blur = data.blur;
      applyBlurVisibility();
    }
    // 信息块大小变了 ⇒ 立刻重算白天面板尺寸（不重载页面）
    if (typeof data.size === "string") {
      var nextSz = data.size === "s" ? "s" : (data.size === "l" ? "l" : "m");
      if (nextSz !== OPTS.sz) {
        OPTS.sz = nextSz;
        layoutDay();
      }
    }
    if (typeof data.wx === "boolean" && data.wx !== OPTS.wx) {
      OPTS.wx = data.wx;
      if (data.wx) { loadWeather(); } else { applyWeather(null); }
    }
    if (typeof data.night === "boolean" && data.night !== OPTS.night) {
      OPTS.night = data.night;
      updateNight();
    }
    if (typeof data.n1 === "string") {
      var nextN1 = hhmm(data.n1, OPTS.n1);
      if (nextN1 !== OPTS.n1) { OPTS.n1 = nextN1; updateNight(); }
    }
    if (typeof data.n2 === "string") {
      var nextN2 = hhmm(data.n2, OPTS.n2);
      if (nextN2 !== OPTS.n2) { OPTS.n2 = nextN2; updateNight(); }
    }
    if (typeof data.manifestVersion === "number") {
      if (!settingsSeen) {
        settingsSeen = true;
        manifestVersion = data.manifestVersion;
      } else if (data.manifestVersion !== manifestVersion) {
        manifestVersion = data.manifestVersion;
        if (started) { loadList(false); }
      }
    }
    if (visualChanged) {
      var current = rememberCurrentPhotoIndex();
      buildOrder();
      restorePosition(current);
      updateCounter();
    }
    if (timerChanged && !nightActive) { scheduleNext(); }
  }

  function onTap() {
    if (nightActive) {
      // 与主机 NightClockHost 一致：点一下隐藏 5 分钟，之后自己回来
      nightSuppressedUntil = Date.now() + NIGHT_DISMISS_MS;
      updateNight();
      return;
    }
    clockVisible = !clockVisible;
    panelEl.style.display = clockVisible ? "" : "none";
  }

  document.body.addEventListener("click", onTap, false);
  window.addEventListener("orientationchange", onViewportChange, false);
  window.addEventListener("resize", onViewportChange, false);

  // 初始：参数里的 clock=0 直接隐藏面板
  if (!OPTS.clock) { panelEl.style.display = "none"; }
  layoutAll();
  updateNight();
  tickClock();
  setInterval(tickClock, 1000);
  setInterval(updateNight, NIGHT_CHECK_MS);
  // boot —— 前 2 分钟 10 秒一轮，之后 60 秒；唤醒/联网/bfcache 恢复立即刷新
  fastUntil = Date.now() + 120000;
  pollSettings();
  schedulePoll();
  document.addEventListener("visibilitychange", function () {
    if (document.visibilityState === "visible") { refreshNow(); }
  }, false);
  window.addEventListener("online", function () { refreshNow(); }, false);
  window.addEventListener("pageshow", function () { refreshNow(); }, false);
  loadList(true);
  loadWeather();
  setInterval(loadWeather, WX_REFRESH_MS);
  setInterval(function () { loadList(false); }, LIST_REFRESH_MS);
})();
</script>
</body>
</html>"""
