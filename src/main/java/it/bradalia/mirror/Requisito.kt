package it.bradalia.mirror

/**
 * Le cose da sistemare prima che tutto funzioni.
 */
enum class Requisito {
    /** I permessi Bluetooth per collegarsi alla moto sono concessi. */
    COLLEGAMENTO_MOTO,

    /** Il Bluetooth è acceso. */
    BLUETOOTH_ACCESO,

    /** "Mostra su altre app" è concesso. */
    SCHERMO_SEMPRE_ACCESO,

    /** Notifiche attive e nessuno dei canali dell'app spento. */
    AVVISI,

    /** L'app è fuori dall'ottimizzazione della batteria. */
    APP_SEMPRE_ATTIVA,

    /** L'app non è limitata quando lavora in background. */
    MIRRORING_CON_ALTRE_APP,

    /** Android non gira lo schermo da solo. */
    ROTAZIONE_BLOCCATA,

    /** Google Maps non ha il permesso di mostrare notifiche. */
    NOTIFICHE_MAPS_SPENTE,
}
