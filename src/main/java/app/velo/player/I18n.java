/*
 * Holds a fixed Dutch-to-Italian phrase table and one language switch for the whole app. The Dutch
 * string is always the lookup key: callers pass Dutch text to t, which returns it unchanged while
 * Dutch is active and returns the Italian entry after use("it"). The table is filled once in the
 * static initializer and is only read after that. The same switch also chooses the Locale that
 * locale() returns.
 */
package app.velo.player;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only holder, so the language set by use applies to every later call to t and locale.
 */
final class I18n {
    /**
     * Starts false, so Dutch is active until use receives exactly "it".
     */
    private static boolean italian;
    /**
     * Keys are the exact Dutch strings, including leading or trailing spaces, typographic
     * ellipses, curly apostrophes and embedded newlines. HashMap matching is exact and
     * case-sensitive, so a key that differs by one character falls back to the Dutch text.
     */
    private static final Map<String, String> words = new HashMap<>();

    static {
        // Each put adds one phrase. A second put with a key already present would silently replace
        // the earlier Italian value, so every new key must be unique.
        words.put("Doorgaan naar Velo", "Continua su Velo");
        words.put("Account synchroniseren…", "Sincronizzazione account…");
        words.put("Je opgeslagen accounts blijven beschikbaar als er geen verbinding is.", "Gli account salvati rimangono disponibili se manca la connessione.");
        // Keys ending in ": " are prefixes. The Italian value keeps the same colon and trailing
        // space so that text joined after it stays separated, for example "Apparaatcode: " becomes
        // "Codice dispositivo: ".
        words.put("Apparaatcode: ", "Codice dispositivo: ");
        words.put("Geef deze apparaatcode aan je beheerder. Je account wordt automatisch opgehaald.", "Comunica questo codice al tuo gestore. Il tuo account viene caricato automaticamente.");
        words.put("Koppeling nog niet beschikbaar. Controleer internet of vraag je beheerder de koppeling te activeren.", "Collegamento non ancora disponibile. Controlla internet o chiedi al gestore di attivare il collegamento.");
        words.put("Instellingen konden niet worden geopend. Stuur een foto van deze melding.", "Impossibile aprire le impostazioni. Invia una foto di questo messaggio.");
        // The "(Hardware/Software)" suffix is part of this key, so the bare "Velo-speler" needs
        // its own entry further down.
        words.put("Velo-speler (Hardware/Software)", "Lettore Velo (Hardware/Software)");
        words.put("Automatisch (Hardware/Software)", "Automatico (Hardware/Software)");
        words.put("Alleen hardware", "Solo hardware");
        words.put("Alleen software", "Solo software");
        // "Videodecoder: " and "Videodecoder" are two keys because of the trailing colon and
        // space. Translating one does not cover the other.
        words.put("Videodecoder: ", "Decoder video: ");
        words.put("Videodecoder", "Decoder video");
        words.put("Automatisch gebruikt eerst hardware en probeert een andere decoder als het starten mislukt. Software hangt af van je toestel en kan trager zijn. Geldt voor de Velo-speler.", "Automatico usa prima l’hardware e prova un altro decoder se l’avvio fallisce. Il software dipende dal dispositivo e può essere più lento. Vale per il lettore Velo.");
        words.put("Beschermde categorie", "Categoria protetta");
        words.put("Houd OK 3 seconden ingedrukt en laat los om binnen te gaan.", "Tieni premuto OK per 3 secondi e rilascia per entrare.");
        words.put("Laat los om binnen te gaan", "Rilascia per entrare");
        words.put("App bijwerken", "Aggiorna app");
        // These keys use the single ellipsis character "…" rather than three dots. A caller
        // passing "..." would get the Dutch text back in Italian mode.
        words.put("Zoeken naar updates…", "Ricerca aggiornamenti…");
        words.put("De beheerder heeft nog geen update gepubliceerd.", "Il gestore non ha ancora pubblicato un aggiornamento.");
        words.put("Je hebt de nieuwste versie.", "Hai già la versione più recente.");
        // This is a prefix entry only. t matches whole strings, so anything shown after it must be
        // looked up separately or it appears as it is.
        words.put("Nieuwe versie: ", "Nuova versione: ");
        words.put("Download en installeer de update. Je gegevens blijven bewaard. Android vraagt om bevestiging. Kies na installatie Openen om Velo te starten.", "Scarica e installa l’aggiornamento. I tuoi dati restano salvati. Android richiede una conferma. Dopo l’installazione scegli Apri per avviare Velo.");
        words.put("Bijwerken", "Aggiorna");
        words.put("Updatecontrole niet gelukt. Controleer je internet of probeer later opnieuw.", "Verifica aggiornamenti non riuscita. Controlla la connessione o riprova più tardi.");
        words.put("Update downloaden…", "Download aggiornamento…");
        words.put("De update kon niet veilig worden gedownload. Probeer later opnieuw.", "Non è stato possibile scaricare e verificare l’aggiornamento. Riprova più tardi.");
        words.put("Installatie toestaan", "Consenti installazione");
        words.put("Sta updates vanuit Velo eenmalig toe en ga daarna terug. Android vraagt vervolgens om de installatie te bevestigen.", "Consenti una volta gli aggiornamenti da Velo, poi torna indietro. Android ti chiederà di confermare l’installazione.");
        words.put("Dit toestel kan de installatie niet openen. Vraag de beheerder om hulp.", "Questo dispositivo non riesce ad aprire l’installazione. Chiedi aiuto al gestore.");
        words.put("Installatie niet toegestaan. Je kunt later opnieuw bijwerken.", "Installazione non consentita. Potrai riprovare più tardi.");
        words.put("Update niet geïnstalleerd. Je huidige versie blijft beschikbaar.", "Aggiornamento non installato. La versione attuale rimane disponibile.");
        words.put("Account beheren", "Gestisci account");
        words.put("Instellingen", "Impostazioni");
        // The bare title and the "title: " prefix form need separate entries, as with the decoder
        // labels.
        words.put("Standaardspeler", "Lettore predefinito");
        words.put("Standaardspeler: ", "Lettore predefinito: ");
        words.put("Velo-speler", "Lettore Velo");
        words.put("Cache legen", "Svuota cache");
        words.put("Cache legen?", "Svuotare la cache?");
        words.put("Cache geleegd.", "Cache svuotata.");
        words.put("Legen", "Svuota");
        words.put("Taal: ", "Lingua: ");
        // The Italian value reverses the order, so the active language's word comes first and both
        // stay readable in either language.
        words.put("Taal / Lingua", "Lingua / Taal");
        // The arrow and its two spaces belong to the key. "‹  Films" and "‹  Series" further down
        // use the same exact spacing.
        words.put("‹  Welkom", "‹  Benvenuto");
        words.put("Afbeeldingen en tijdelijke lijsten worden opnieuw geladen. Accounts, favorieten en kijkposities blijven bewaard.", "Le immagini e gli elenchi temporanei saranno ricaricati. Account, preferiti e posizioni di visione restano salvati.");
        // Fragments starting with " · " keep the leading space, middle dot and space in both
        // languages, so text joined before them stays separated.
        words.put(" · welkom", " · benvenuto");
        words.put(" · verbinden", " · connessione");
        words.put(" · code ", " · codice ");
        words.put(" · Verder vanaf ", " · Riprendi da ");
        words.put("Kies je portal", "Scegli il portale");
        words.put("Je zes portals · inloggegevens worden per apparaat bewaard", "I tuoi sei portali · credenziali salvate sul dispositivo");
        words.put("Gegevens opgeslagen", "Dati salvati");
        words.put("Eenmalig inloggen", "Accedi una sola volta");
        words.put("Opnieuw inloggen nodig", "Accedi di nuovo");
        // Both keys end in a space, and so do their Italian values, so anything appended after
        // them is not run together.
        words.put("Code ", "Codice ");
        words.put("Geldig t/m ", "Valido fino al ");
        words.put("Tik op een portal om te kijken. Houd een portal ingedrukt om gegevens te wijzigen of te wissen. Een opgeslagen account betekent niet dat de server online is.", "Seleziona un portale per guardare. Tieni premuto per modificare o cancellare i dati. Un account salvato non garantisce che il server sia online.");
        words.put("Openen", "Apri");
        words.put("Inloggegevens wijzigen", "Modifica credenziali");
        words.put("Opgeslagen gegevens wissen", "Cancella dati salvati");
        // The Italian suffix is reworded to "su questo dispositivo: cancellarle?" so that it still
        // forms a question after "Credenziali di " followed by a name.
        words.put("Inloggegevens voor ", "Credenziali di ");
        words.put(" op dit apparaat wissen?", " su questo dispositivo: cancellarle?");
        words.put("Wissen", "Cancella");
        words.put("Annuleren", "Annulla");
        words.put("Je opgeslagen account wordt gecontroleerd…", "Verifica dell’account salvato…");
        words.put("De opgeslagen gegevens kunnen niet worden geopend. Log voor deze portal opnieuw in.", "Impossibile aprire i dati salvati. Accedi nuovamente a questo portale.");
        words.put("Log eenmaal in met je serverabonnement. Je gegevens worden versleuteld op dit apparaat opgeslagen.", "Accedi una volta con il tuo abbonamento. Le credenziali saranno salvate in forma crittografata sul dispositivo.");
        words.put("Gebruikersnaam", "Nome utente");
        words.put("Wachtwoord", "Password");
        words.put("Inloggen en onthouden", "Accedi e ricorda");
        words.put("Vul gebruikersnaam en wachtwoord in.", "Inserisci nome utente e password.");
        words.put("Terug naar portals", "Torna ai portali");
        words.put("Je bent ingelogd, maar opslaan op dit apparaat is niet gelukt. Bij de volgende start moet je opnieuw inloggen.", "Accesso riuscito, ma non è stato possibile salvare i dati. Al prossimo avvio dovrai accedere di nuovo.");
        words.put("Verbinding niet gelukt. Controleer internet en je abonnement. De portal kan ook uitgeschakeld zijn. Je opgeslagen gegevens zijn behouden.", "Connessione non riuscita. Controlla internet e l’abbonamento. Il portale potrebbe essere disattivato. I dati salvati sono conservati.");
        words.put("Opnieuw proberen", "Riprova");
        // Maps to the same Italian text as "Inloggegevens wijzigen". Several Dutch keys may share
        // one translation, but each key has only one value.
        words.put("Inloggegevens aanpassen", "Modifica credenziali");
        words.put("Andere portal", "Altro portale");
        words.put("Live tv & gids", "TV in diretta e guida");
        words.put("Films", "Film");
        words.put("Series", "Serie");
        // The two category-failure messages differ only in their last words, so each needs its own
        // exact key.
        words.put("Categorieën konden niet worden geladen. Alle titels wordt geprobeerd.", "Impossibile caricare le categorie. Provo a caricare tutti i titoli.");
        words.put("Categorieën konden niet worden geladen. Alle zenders wordt geprobeerd.", "Impossibile caricare le categorie. Provo a caricare tutti i canali.");
        words.put("Alle categorieën", "Tutte le categorie");
        words.put("Alle zenders", "Tutti i canali");
        words.put("Livezenders", "Canali in diretta");
        // The upper-case form is a separate key because lookup is case-sensitive and t never
        // changes case.
        words.put("LIVEZENDERS", "CANALI IN DIRETTA");
        words.put("Programmagids laden…", "Caricamento guida TV…");
        words.put("Programmagids ›", "Guida TV ›");
        words.put("Geen programmagids beschikbaar voor deze zender.", "Guida TV non disponibile per questo canale.");
        // The Italian word equals the Dutch one, so the result is the same whether or not this
        // entry exists.
        words.put("Programma", "Programma");
        words.put("Kies een zender", "Scegli un canale");
        words.put("Kies een zender voor beeld en programmagids", "Scegli un canale per il video e la guida TV");
        words.put("De programmagids verschijnt hier.", "La guida TV apparirà qui.");
        words.put("Inhoud niet beschikbaar.", "Contenuto non disponibile.");
        words.put("Opnieuw laden", "Ricarica");
        words.put("Zoeken op titel…", "Cerca per titolo…");
        words.put("Geen titels gevonden.", "Nessun titolo trovato.");
        words.put("Geen zenders gevonden.", "Nessun canale trovato.");
        words.put("Geen zenders beschikbaar.", "Nessun canale disponibile.");
        words.put("Laden mislukt. Kies de categorie opnieuw.", "Caricamento non riuscito. Seleziona nuovamente la categoria.");
        words.put("Laden niet gelukt. Ga terug en probeer opnieuw.", "Caricamento non riuscito. Torna indietro e riprova.");
        words.put("De server gaf geen bruikbare inhoud terug.", "Il server non ha restituito contenuti validi.");
        words.put("Filminformatie laden…", "Caricamento informazioni sul film…");
        words.put("Geen extra filminformatie beschikbaar.", "Nessuna informazione aggiuntiva sul film.");
        words.put("Geen afleveringen beschikbaar.", "Nessun episodio disponibile.");
        // The trailing space is kept in the Italian value as well.
        words.put("Seizoen ", "Stagione ");
        words.put("Aflevering", "Episodio");
        words.put("Deze stream heeft geen geldig adres.", "L’indirizzo di questo stream non è valido.");
        words.put("Afspelen niet gelukt. Controleer je verbinding of probeer een andere titel.", "Riproduzione non riuscita. Controlla la connessione o prova un altro titolo.");
        // The plain resume labels and the "▶  " forms further down are distinct keys. The symbol
        // and its two spaces must match exactly.
        words.put("Verder kijken vanaf ", "Riprendi da ");
        words.put("Verder kijken", "Riprendi");
        words.put("Opnieuw beginnen", "Ricomincia");
        words.put("VLC installeren", "Installa VLC");
        words.put("Installeer VLC for Android van VideoLAN op dit toestel. Ga daarna terug naar Velo en kies opnieuw VLC.", "Installa VLC for Android di VideoLAN su questo dispositivo, poi torna in Velo e riprova.");
        words.put("Zoek VLC for Android van VideoLAN in de appwinkel van je toestel.", "Cerca VLC for Android di VideoLAN nello store del dispositivo.");
        words.put("Stoppen met kijken?", "Interrompere la visione?");
        words.put("Je kijkpositie wordt bewaard, zodat je later verder kunt kijken.", "La posizione verrà salvata per riprendere la visione più tardi.");
        words.put("Ja, stoppen", "Sì, interrompi");
        words.put("Nee, verder kijken", "No, continua");
        words.put("Velo afsluiten?", "Chiudere Velo?");
        words.put("Ja, afsluiten", "Sì, chiudi");
        words.put("Nee", "No");
        words.put("Houd een titel of OK ingedrukt voor favorieten.", "Tieni premuto un titolo o OK per gestire i preferiti.");
        words.put("Favoriet aan/uit", "Aggiungi o rimuovi dai preferiti");
        words.put("Kies eerst een zender.", "Scegli prima un canale.");
        // The star symbols are part of both keys and values, so callers must pass the full
        // symbol-prefixed string.
        words.put("★ Favorieten", "★ Preferiti");
        words.put("★ Verwijderen uit favorieten", "★ Rimuovi dai preferiti");
        words.put("☆ Toevoegen aan favorieten", "☆ Aggiungi ai preferiti");
        words.put("Toegevoegd aan favorieten", "Aggiunto ai preferiti");
        words.put("Verwijderd uit favorieten", "Rimosso dai preferiti");
        words.put("Terug naar hoofdmenu", "Torna al menu principale");
        words.put("Standaard", "Predefinito");
        words.put("Titel A–Z", "Titolo A–Z");
        words.put("Titel Z–A", "Titolo Z–A");
        words.put("Nieuwste eerst", "Più recenti");
        words.put("Titels sorteren", "Ordina titoli");
        words.put("Zoek titel…", "Cerca titolo…");
        words.put("Zoek binnen gekozen categorie", "Cerca nella categoria selezionata");
        words.put("Titels laden…", "Caricamento titoli…");
        words.put("Zenders laden…", "Caricamento canali…");
        words.put("Zoek zender", "Cerca canale");
        words.put("Zoek een zender…", "Cerca un canale…");
        words.put("Volledig scherm", "Schermo intero");
        words.put("Audio kiezen", "Scegli audio");
        words.put("Audiotaal / geluidsspoor kiezen", "Scegli lingua / traccia audio");
        words.put("Ondertiteling", "Sottotitoli");
        // This trailing-space form is used by PlaybackMenus.choices to build a numbered fallback
        // such as "Ondertiteling 2". Without this entry the Italian interface would show the Dutch
        // word.
        words.put("Ondertiteling ", "Sottotitoli ");
        words.put("Ondertiteling kiezen", "Scegli sottotitoli");
        words.put("CC Ondertitels", "CC Sottotitoli");
        words.put("Beeldformaat", "Formato video");
        words.put("Stoppen", "Interrompi");
        words.put("TV-geluidsmodus: ", "Modalità audio TV: ");
        words.put("AAN — tik om uit te zetten", "ATTIVA — premi per disattivare");
        words.put("UIT — tik om aan te zetten", "DISATTIVA — premi per attivare");
        // Translated as the plural "Disattivati", which agrees with "Sottotitoli".
        // PlaybackMenus.tracks uses it as the first, off row of the subtitle list.
        words.put("Uit", "Disattivati");
        words.put("Automatisch", "Automatico");
        words.put("Deze video biedt momenteel geen ondersteunde ondertitels aan. Probeer het opnieuw zodra het beeld speelt.", "Al momento non sono disponibili sottotitoli supportati. Riprova quando inizia la riproduzione.");
        words.put("Er zijn nog geen ondersteunde audiosporen beschikbaar. Probeer het opnieuw zodra het beeld speelt.", "Al momento non sono disponibili tracce audio supportate. Riprova quando inizia la riproduzione.");
        words.put("Origineel — volledig beeld", "Originale — immagine intera");
        words.put("Scherm vullen — randen bijsnijden", "Riempi schermo — ritaglia bordi");
        words.put("Uitrekken naar scherm", "Adatta allo schermo");
        // The leading space is part of the key. PlaybackMenus appends it directly after a channel
        // count, so 2 plus " kanalen" gives "2 kanalen", or "2 canali" in Italian.
        words.put(" kanalen", " canali");
        // These keys use the curly apostrophe ’, so a straight ' would not match.
        words.put("Kies een zender om eerdere programma’s te bekijken.", "Scegli un canale per rivedere i programmi già trasmessi.");
        words.put("Deze server biedt geen zenders met catch-up aan.", "Questo server non offre canali con catch-up.");
        words.put("Geen terugkijkprogramma’s beschikbaar in de gids van deze zender.", "Nessun programma da rivedere disponibile nella guida di questo canale.");
        words.put("Dit programma valt buiten de terugkijkperiode.", "Questo programma non rientra nel periodo disponibile per il catch-up.");
        words.put("‹  Films", "‹  Film");
        words.put("‹  Series", "‹  Serie");
        words.put("▶  Film afspelen", "▶  Riproduci film");
        words.put("▶  Verder kijken vanaf ", "▶  Riprendi da ");
        words.put("↻  Opnieuw beginnen", "↻  Ricomincia");
        // Each tile text is one key made of three lines joined by \n. The line breaks must match
        // as well as the words.
        words.put("▣\nLIVE TV\nZenders & programmagids", "▣\nTV IN DIRETTA\nCanali e guida TV");
        words.put("▶\nFILMS\nPosters & categorieën", "▶\nFILM\nLocandine e categorie");
        words.put("▤\nSERIES\nSeizoenen & afleveringen", "▤\nSERIE\nStagioni ed episodi");
        words.put("↶\nCATCH-UP\nProgramma’s terugkijken", "↶\nCATCH-UP\nRivedi i programmi");
        words.put("⚙\nINSTELLINGEN\nSpeler, account en taal", "⚙\nIMPOSTAZIONI\nLettore, account e lingua");
        words.put("⇄\nANDERE PORTAL\nKies een andere server", "⇄\nALTRO PORTALE\nScegli un altro server");
    }

    /**
     * Any argument other than exactly "it" selects Dutch, including null, "IT" and "it-IT".
     */
    static void use(String language) { italian = "it".equals(language); }
    /**
     * Builds a new Locale on each call, either "it" or "nl". PlaybackMenus uses it to render track
     * language names in the active language.
     */
    static Locale locale() { return new Locale(italian ? "it" : "nl"); }
    /**
     * In Dutch mode the argument is returned without a lookup. In Italian mode a missing key
     * returns the Dutch text itself, so t("Films") gives "Film" but an unknown "Foo" gives "Foo".
     */
    static String t(String value) { return italian ? words.getOrDefault(value, value) : value; }
}
