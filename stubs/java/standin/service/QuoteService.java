/*
 * A small web service for the observer to watch, deployed by stubs/service/server-config.wsdd.
 */
package standin.service;

/**
 * getQuote and placeOrder answer a ticker symbol of letters only and fault on any other.
 */
public class QuoteService {

    /**
     * A price made from the symbol's letters, the same for every call.
     */
    public double getQuote(String user, String symbol) {
        checkSymbol(symbol);
        long cents = 0;
        for (int i = 0; i < symbol.length(); i++) {
            cents = cents * 31 + symbol.charAt(i);
        }
        return (cents % 100000) / 100.0;
    }

    /**
     * The order's confirmation.
     */
    public String placeOrder(String user, String symbol, int quantity) {
        checkSymbol(symbol);
        return user + " bought " + quantity + " " + symbol;
    }

    /**
     * The server's clock, in milliseconds.
     */
    public long getTime() {
        return System.currentTimeMillis();
    }

    private static void checkSymbol(String symbol) {
        if (symbol == null || !symbol.matches("[A-Za-z]+")) {
            throw new IllegalArgumentException("not a ticker symbol: " + symbol);
        }
    }
}
