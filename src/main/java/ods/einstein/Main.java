/*
 * Entry point that passes its arguments unchanged to the API package's main method.
 */
package ods.einstein;

public class Main {

    public static void main(String[] args) {
        ods.einstein.api.Main.main(args);
    }
}
