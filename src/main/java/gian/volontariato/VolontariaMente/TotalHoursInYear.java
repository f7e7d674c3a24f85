/*
 * Keeps a name with twelve monthly hour totals, indexed 0 to 11, and sums them on request.
 */
package gian.volontariato.VolontariaMente;

public class TotalHoursInYear
{
    String name;
    double[] hours = new double[12];

    TotalHoursInYear()
    {
        name = "";
        for (int i = 0; i<12; i++)
            hours[i] = 0;
    }

    TotalHoursInYear(String iName)
    {
        name = iName;
        for (int i = 0; i<12; i++)
            hours[i] = 0;
    }

    TotalHoursInYear(String iName, double[] iHours)
    {
        name = iName;
        for (int i = 0; i<12; i++)
            hours[i] = iHours[i];
    }

    /**
     * Resets both name and hours so the same object can be reused.
     */
    void Clear()
    {
        name = "";
        for (int i = 0; i<12; i++)
            hours[i] = 0;
    }

    String GetName()
    {
        return name;
    }

    double GetHours(int month)
    {
        return hours[month];
    }

    /**
     * Adds the twelve months in order; for example, 2.5 hours in each month gives 30.0.
     */
    double GetTotalHours()
    {
        double totHours = 0;
        for (int i = 0; i<12; i++)
            totHours += hours[i];
        return totHours;
    }
}
