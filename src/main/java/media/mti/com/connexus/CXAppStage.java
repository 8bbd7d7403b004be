package media.mti.com.connexus;

/**
 * Stages the application moves through with Connexus
 */
public enum CXAppStage
{
    /**
     * The application hasn't registered with Connexus yet
     */
    Unregistered,

    /**
     * The application is registered and waiting to connect to Connexus
     */
    Registered,

    /**
     * The application is connecting to Connexus
     */
    Connecting,

    /**
     * The application has connected to Connexus
     */
    Connected,

}
