/*
 * Holds one device's header move as public fields that the constructor sets once, and toString
 * prints them all; nothing here reads or checks them, so any agreement between the names, the
 * ports and the predicate rests with the code that builds a Change.
 */
package model;

/**
 * Headers of one device that a new rule moves from one port to another.
 */
public class Change {

    public String deviceName;
    public String fromInterface;
    public String toInterface;
    public String elementName;
    public String fromPort;
    public String toPort;
    public int predicate;

    /**
     * Arguments are stored as given, so a null name is kept, and toString prints it as "null".
     */
    public Change(String deviceName, String fromInterface, String toInterface, String elementName,
                  String fromPort, String toPort, int predicate) {
        this.deviceName = deviceName;
        this.fromInterface = fromInterface;
        this.toInterface = toInterface;
        this.elementName = elementName;
        this.fromPort = fromPort;
        this.toPort = toPort;
        this.predicate = predicate;
    }

    @Override
    public String toString() {
        return "Change{" +
                "deviceName='" + deviceName + '\'' +
                ", fromInterface='" + fromInterface + '\'' +
                ", toInterface='" + toInterface + '\'' +
                ", elementName='" + elementName + '\'' +
                ", fromPort='" + fromPort + '\'' +
                ", toPort='" + toPort + '\'' +
                ", predicate=" + predicate +
                '}';
    }
}
