package pl.pelritec.procertum.util.internet;

/**
 * Naglowek MIME: nazwa i wartosc; toString daje linie "Nazwa: wartosc".
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
