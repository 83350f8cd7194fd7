/*
 * Declares only a private array of double offsets, with no methods.
 */
package obladex.gcode;

public class PartSpec {
    private double m_Offsets[];
}
