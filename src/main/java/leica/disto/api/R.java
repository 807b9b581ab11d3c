package leica.disto.api;

public final class R {

}
