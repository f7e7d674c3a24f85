/*
 * Shift holds one shift's record: an identifier, place, notes, vehicle, three calendars, a
 * creator, minimum and maximum counts, and a fixed array of ten volunteer slots. The constructors
 * and calendar getters clone the calendars, so a caller or a copy gets its own calendar rather
 * than the shift's stored one. Empty strings fill the volunteer slots that hold no name.
 */
package gian.volontariato.VolontariaMente;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Shift {
    int ID;
    String Place;
    String notes;
    String vehicle;
    GregorianCalendar data;
    GregorianCalendar inizio;
    GregorianCalendar fine;
    String creatore;
    int n_minimo;
    int n_massimo;
    /**
     * Always ten slots; every loop in the class uses a bound of 10, so changing the size means
     * changing each of those loops.
     */
    String[] volontario = new String[10];

    Shift()
    {
        ID = 0;
        Place = "";
        notes = "";
        vehicle = "";
        data = null;
        inizio = null;
        fine = null;
        creatore = "";
        n_minimo = 1;
        n_massimo = 10;
        for (int i = 0; i<10; i++)
            volontario[i] = "";
    }

    /**
     * The calendar arguments must be GregorianCalendar instances or the casts throw
     * ClassCastException, and iVolontario needs at least ten entries.
     */
    Shift(int iID, String iPlace, String iNotes, String iVehicle, Calendar iData, Calendar iInizio, Calendar iFine,
          String iCreatore, int iMinimo, int iMassimo, String[] iVolontario)
    {
        ID = iID;
        Place = iPlace;
        notes = iNotes;
        vehicle = iVehicle;
        data = (GregorianCalendar)iData.clone();
        inizio = (GregorianCalendar)iInizio.clone();
        fine = (GregorianCalendar)iFine.clone();
        creatore = iCreatore;
        n_minimo = iMinimo;
        n_massimo = iMassimo;
        for (int i = 0; i<10; i++)
            volontario[i] = iVolontario[i];
    }

    /**
     * The calendars arrive through the getters, which clone them, so this copy does not share
     * calendars with iShift; the source must have its calendars set.
     */
    Shift(Shift iShift)
    {
        ID = iShift.GetID();
        Place = iShift.GetPlace();
        notes = iShift.GetNotes();
        vehicle = iShift.GetVehicle();
        data = iShift.GetData();
        inizio = iShift.GetInizio();
        fine = iShift.GetFine();
        creatore = iShift.GetCreatoreID();
        n_minimo = iShift.GetMinimo();
        n_massimo = iShift.GetMassimo();
        for (int i = 0; i<10; i++)
            volontario[i] = iShift.GetVolontario(i);
    }

    int GetID()
    {
        return ID;
    }

    String GetPlace()
    {
        return Place;
    }

    String GetNotes()
    {
        return notes;
    }

    String GetVehicle()
    {
        return vehicle;
    }

    /**
     * Returns a clone so the caller can change it without altering the shift; the calendar must
     * have been set by a constructor.
     */
    GregorianCalendar GetData()
    {
        GregorianCalendar newCal = new GregorianCalendar();
        newCal = (GregorianCalendar)data.clone();
        return newCal;
    }

    GregorianCalendar GetInizio()
    {
        return (GregorianCalendar)inizio.clone();
    }

    GregorianCalendar GetFine()
    {
        return (GregorianCalendar)fine.clone();
    }

    String GetCreatoreID ()
    {
        return creatore;
    }

    int GetMinimo()
    {
        return n_minimo;
    }

    int GetMassimo()
    {
        return n_massimo;
    }

    /**
     * Valid indexes are 0 to 9; any other index throws ArrayIndexOutOfBoundsException.
     */
    String GetVolontario(int index)
    {
        return volontario[index];
    }

    void ClearVolontari()
    {
        for (int i = 0; i<10; i++)
            volontario[i] = "";
    }

}
