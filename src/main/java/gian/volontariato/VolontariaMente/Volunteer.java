/*
 * Holds one volunteer's profile: nickname, first name, surname, age, street, city, a cap number,
 * phone number, email, password and a level. There is a full constructor, a default one that uses
 * empty strings, zeros and level 10, and a copy constructor that reads every field through the
 * getters. The getters return the fields as they are.
 */
package gian.volontariato.VolontariaMente;

public class Volunteer {
    String Nickname;
    String nome;
    String cognome;
    int eta;
    String via;
    String citta;
    int cap;
    /**
     * The phone number is stored as a long, so leading zeros are not kept, and the value may go
     * beyond the int range.
     */
    long telefono;
    String email;
    String password;
    int livello; // standard: 10

    Volunteer(String iNickname, String iNome, String iCognome, int iEta, String iVia, String iCitta, int iCap, long iTelefono,
              String iEmail, String iPassword, int iLivello)
    {
        Nickname = iNickname;
        nome = iNome;
        cognome = iCognome;
        eta = iEta;
        via = iVia;
        citta = iCitta;
        cap = iCap;
        telefono = iTelefono;
        email = iEmail;
        password = iPassword;
        livello = iLivello;
    }

    Volunteer()
    {
        Nickname = "";
        nome = "";
        cognome = "";
        eta = 0;
        via = "";
        citta = "";
        cap = 0;
        telefono = 0;
        email = "";
        password = "";
        livello = 10;
    }

    /**
     * Strings are immutable and the remaining fields are primitives, so this field-by-field copy
     * is independent of iVolunteer.
     */
    Volunteer(Volunteer iVolunteer)
    {
        Nickname = iVolunteer.GetNickname();
        nome = iVolunteer.GetName();
        cognome = iVolunteer.GetLastname();
        eta = iVolunteer.GetAge();
        via = iVolunteer.GetStreet();
        citta = iVolunteer.GetCity();
        cap = iVolunteer.GetCap();
        telefono = iVolunteer.GetTelephone();
        email = iVolunteer.GetEmail();
        password = iVolunteer.GetPassword();
        livello = iVolunteer.GetLevel();
    }

    String GetNickname()
    {
        return Nickname;
    }

    String GetName()
    {
        return nome;
    }

    String GetLastname()
    {
        return cognome;
    }

    int GetAge()
    {
        return eta;
    }

    String GetStreet()
    {
        return via;
    }

    String GetCity()
    {
        return citta;
    }

    int GetCap()
    {
        return cap;
    }

    long GetTelephone()
    {
        return telefono;
    }

    String GetEmail()
    {
        return email;
    }

    String GetPassword()
    {
        return password;
    }

    int GetLevel()
    {
        return livello;
    }
}
