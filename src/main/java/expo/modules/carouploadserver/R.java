package expo.modules.carouploadserver;

public final class R {
  private R() { }
}
