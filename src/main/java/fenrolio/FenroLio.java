/*
 * Entry point class whose main method accepts arguments and does nothing.
 */
package fenrolio;

public class FenroLio {

    static public void main(String[] args) {
    }

}
