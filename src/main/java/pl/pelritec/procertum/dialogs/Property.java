/*
 * One name/value row for the property table, with an optional extended value used for the text
 * form, an int type, and raw bytes that only setByteValue can set. The shorter constructors fill
 * in a null extended value and type 0.
 */
package pl.pelritec.procertum.dialogs;

public class Property
{
    private String propName;
    private Object propValue;
    private Object extendedPropValue;
    /**
     * No constructor sets this; it stays null until setByteValue is called.
     */
    private byte[] byteValue;
    private int type;


    public Property(String pn, Object pv)
    {
        this(pn, pv, null);
    }


    public Property(String pn, Object pv, Object epv)
    {
        this(pn, pv, epv, 0);
    }


    public Property(String pn, Object pv, int type)
    {
        this(pn, pv, null, type);
    }


    /**
     * A null epv makes the extended value the same object as pv.
     */
    public Property(String pn, Object pv, Object epv, int type)
    {
        this.propName = pn;
        this.propValue = pv;

        if (epv == null)
        {
            this.extendedPropValue = pv;
        }
        else
        {
            this.extendedPropValue = epv;
        }

        this.type = type;
    }


    @Override
    public String toString()
    {
        // Gives an empty string when propValue is null, otherwise "name=extended"; for example,
        // new Property("a", "1") prints "a=1". A non-null pv with a null epv falls back to pv, so
        // toString never dereferences null.
        return (propValue == null) ? ("") : (propName + "=" + extendedPropValue.toString());
    }


    public Object getExtendedPropValue()
    {
        return extendedPropValue;
    }


    public String getPropName()
    {
        return propName;
    }


    public Object getPropValue()
    {
        return propValue;
    }


    public int getType()
    {
        return type;
    }


    public byte[] getByteValue()
    {
        return byteValue;
    }


    public void setByteValue(byte[] byteValue)
    {
        this.byteValue = byteValue;
    }
}
