package seltato;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ContactDirConfig;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.StripeConfig;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowSettings;

/**
 * Factory for business logic services.
 * 
 * Maintains a map of created services by configuration domain class.
 * This is a bridge between entities and business logic managers/handlers
 */
public class ServiceFactory {
    /** Store for business logic services for specific configuration domain classes. */
    private static Map<Class<? extends Entity>, BusinessLogic> serviceByConfigClass = new HashMap<>();

    /**
     * Get an existing or create a new business logic object for handling the given configuration
     * data class.
     * 
     * @param configClz
     *            the config data class
     * @param <T>
     *            the configuration domain class
     * @param <U>
     *            the business logic that handles instances of the domain class
     * @return the newly created or reused service instance
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T extends Entity, U extends BusinessLogic<T>> U getService(@NotNull Class<T> configClz) {
        // Holds one instance per config class for the whole JVM. The cast to U is unchecked, so a
        // wrong U only fails later at use with ClassCastException. If createService throws,
        // computeIfAbsent stores nothing and a later call tries again.
        return (U) serviceByConfigClass.computeIfAbsent(configClz, ServiceFactory::createService);
    }

    /**
     * Create a concrete business logic object for the given domain class.
     * 
     * @param configClz
     *            the domain class
     * @param <T>
     *            the domain class
     * @return a business logic instance
     * @throws OrgConfigException if there is no known business logic service type for the domain class
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private static <T extends Entity> BusinessLogic<T> createService(@NotNull Class<T> configClz) {
        // Classes are matched exactly with ==, so a subclass of a listed config class reaches the
        // exception branch.
        if (configClz == IdProfileConf.class) {
            // The double cast through the raw type lets a subclass bound to a concrete entity type
            // be returned as BusinessLogic<T>. Every instance gets the shared AppContext and a
            // null thread.
            return (BusinessLogic<T>) (BusinessLogic) new IdProfileConfBl(AppContext.getInstance(), null);
        } else if (configClz == SignUpConf.class) {
            return (BusinessLogic<T>) (BusinessLogic) new SignUpConfBl(AppContext.getInstance(), null);
        } else if (configClz == RemoteSigProv.class) {
            return (BusinessLogic<T>) (BusinessLogic) new RemoteSigProvBl(AppContext.getInstance(), null);
        } else if (configClz == SoftSignUnit.class) {
            return (BusinessLogic<T>) (BusinessLogic) new SoftSignUnitBl(AppContext.getInstance(), null);
        } else if (configClz == WorkflowConf.class) {
            return (BusinessLogic<T>) (BusinessLogic) new WorkflowConfBl(AppContext.getInstance(), null);
        } else if (configClz == WorkflowSettings.class) {
            return (BusinessLogic<T>) (BusinessLogic) new WorkflowSettingsBl(AppContext.getInstance(), null);
        } else if (configClz == WorkflProtConf.class) {
            return (BusinessLogic<T>) (BusinessLogic) new WorkflProtConfBl(AppContext.getInstance(), null);
        } else if (configClz == WorkflowPreset.class) {
            return (BusinessLogic<T>) (BusinessLogic) new WorkflowPresetBl(AppContext.getInstance(), null);
        } else if (configClz == SigAnnotation.class) {
            return (BusinessLogic<T>) (BusinessLogic) new SigAnnotationBl(AppContext.getInstance(), null);
        } else if (configClz == UserConfig.class) {
            return (BusinessLogic<T>) (BusinessLogic) new UserConfigBl(AppContext.getInstance(), null);
        } else if (configClz == StripeConfig.class) {
            return (BusinessLogic<T>) (BusinessLogic) new StripeConfigBl(AppContext.getInstance(), null);
        } else if (configClz == SmsProvConfig.class) {
            return (BusinessLogic<T>) (BusinessLogic) new SmsProvConfigBl(AppContext.getInstance(), null);
        } else if (configClz == ContactDirConfig.class) {
            return (BusinessLogic<T>) (BusinessLogic) new ContactDirConfigBl(AppContext.getInstance(), null);
        } else if (configClz == TrustedCA.class) {
            return (BusinessLogic<T>) (BusinessLogic) new TrustedCaBl(AppContext.getInstance(), null);
        } else if (configClz == SamlServiceProv.class) {
            return (BusinessLogic<T>) (BusinessLogic) new SamlServiceProvBl(AppContext.getInstance(), null);
        } else if (configClz == OidcClient.class) {
            return (BusinessLogic<T>) (BusinessLogic) new OidcClientBl(AppContext.getInstance(), null);
        } else {
            // Thrown from inside computeIfAbsent, so no mapping is stored for the unknown class.
            throw new OrgConfigException("Did not find an service BL class for config class '" + configClz + "'.");
        }

    }


    /**
     * These nested classes only forward the context and thread to their parent constructors. Each
     * one gives createService a concrete type to instantiate for its config class.
     */
    private static class OidcClientBl extends OidcClientDao {
        public OidcClientBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class SamlServiceProvBl extends SamlServiceProvDao {
        public SamlServiceProvBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class TrustedCaBl extends TrustCenterDetail {
        public TrustedCaBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class ContactDirConfigBl extends ContactDirConfigDao {
        public ContactDirConfigBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class SmsProvConfigBl extends SmsProvConfigFactory {
        public SmsProvConfigBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class StripeConfigBl extends StripeConfigDao2 {
        public StripeConfigBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class UserConfigBl extends UserConfigDao2 {
        public UserConfigBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class SigAnnotationBl extends SigAnnotationDao {
        public SigAnnotationBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class WorkflowPresetBl extends WorkflowPresetDao {
        public WorkflowPresetBl(AppContext appContext, SecAppServerThread thread) {
            super(appContext, thread);
        }
    }

    private static class WorkflProtConfBl extends ProtocolConfigDao {
        /**
         * Constructor to create a BL for managing {@link WorkflProtConf} instances.
         * 
         * @param ctx
         *            the {@link AppContext}
         * @param thr
         *            the {@link SecAppServerThread}
         */
        public WorkflProtConfBl(AppContext ctx, SecAppServerThread thr) {
            super(ctx, thr);
        }
    }

    private static class WorkflowSettingsBl extends WorkflowSettingsDefaults {
        /**
         * Constructor to create a BL for managing {@link WorkflowSettings} instances.
         * 
         * @param ctx
         *            the {@link AppContext}
         * @param thr
         *            the {@link SecAppServerThread}
         */
        public WorkflowSettingsBl(AppContext ctx, SecAppServerThread thr) {
            super(ctx, thr);
        }
    }
    
    private static class WorkflowConfBl extends WorkflowConfDao2 {
        public WorkflowConfBl(AppContext ctx, SecAppServerThread thr) {
            super(ctx, thr);
        }
    }

    private static class SoftSignUnitBl extends SoftSignUnitManager {
        public SoftSignUnitBl(AppContext appContext, SecAppServerThread thr) {
            super(appContext, thr);
        }
    }

    private static class RemoteSigProvBl extends RemoteSigProvService {
        /**
         * Constructor to create a BL for managing {@link RemoteSigProv} instances.
         * 
         */
        public RemoteSigProvBl(AppContext ctx, SecAppServerThread thr) {
            super(ctx, thr);
        }
    }

    private static class SignUpConfBl extends SignUpConfDao2 {
        /**
         * Constructor to create a BL for managing {@link SignUpConf} instances.
         * 
         * @param ctx
         *            the {@link AppContext}
         * @param thr
         *            the {@link SecAppServerThread}
         */
        public SignUpConfBl(AppContext ctx, SecAppServerThread thr) {
            super(ctx, thr);
        }
    }

    private static class IdProfileConfBl extends IdProfileConfDao {
        /**
         * Constructor to create a BL for managing {@link IdProfileConf} instances.
         * 
         * @param ctx
         *            the {@link AppContext}
         * @param thr
         *            the {@link SecAppServerThread}
         */
        public IdProfileConfBl(AppContext ctx, SecAppServerThread thr) {
            super(ctx, thr);
        }
    }
}
