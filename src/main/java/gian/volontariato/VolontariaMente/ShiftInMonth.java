/*
 * Pairs a day number with a status code and a flag telling whether the shift is full; the
 * no-argument constructor sets day and status to -1.
 */
package gian.volontariato.VolontariaMente;

public class ShiftInMonth
{
    int day;
    int status;
    boolean full; // true = shift completo

    ShiftInMonth(int iDay, int iStatus, boolean iFull)
    {
        day = iDay;
        status = iStatus;
        full = iFull;
    }

    ShiftInMonth()
    {
        day = -1;
        status = -1;
        full = false;
    }

    int GetDay()
    {
        return day;
    }

    int GetStatus()
    {
        return status;
    }

    boolean GetFull() { return full; }

}
