/*
 * Wires the safety and emergency feature into Hilt's singleton component, and every provider here
 * is scoped so each type has one instance for the whole process. Security records go through
 * RoomSecurityRepository, built on the WorkstationDatabase from WorkstationModule. The emergency
 * use cases share one EmergencySessionRepository, one remote data source, one sync scheduler and
 * one location tracker, so a session written by one is read by the others. SecurityCoordinator is
 * exposed both as itself and as SecurityReadinessProvider, which WorkstationModule passes into
 * JourneyPolicy. Dagger derives construction order from the provider parameters, so callers need
 * no set call sequence.
 */
package com.pelrono.di

import android.content.Context

import com.pelrono.AppConfig
import com.pelrono.BuildConfig
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.security.DeviceIdProvider
import com.pelrono.core.security.EmergencySessionRemoteDataSource
import com.pelrono.core.security.EmergencySessionRepository
import com.pelrono.core.security.EmergencySyncScheduler
import com.pelrono.core.security.FinishEmergencySession
import com.pelrono.core.security.LocationTracker
import com.pelrono.core.security.ObserveEmergencySession
import com.pelrono.core.security.RecordEmergencyLocation
import com.pelrono.core.security.RecoverEmergencySession
import com.pelrono.core.security.SecurityPermissionChecker
import com.pelrono.core.security.SecurityPhraseDetector
import com.pelrono.core.security.SecurityPhraseSettingsRepository
import com.pelrono.core.security.SecurityReadinessProvider
import com.pelrono.core.security.SecurityReleaseGate
import com.pelrono.core.security.SecurityRepository
import com.pelrono.core.security.StartEmergencySession
import com.pelrono.core.security.SyncEmergencyLocations
import com.pelrono.core.security.SyncEmergencySession
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import com.pelrono.history.RoomSecurityRepository
import com.pelrono.history.WorkstationDatabase
import com.pelrono.journey.JourneyOrchestrator
import com.pelrono.security.AndroidLocationTracker
import com.pelrono.security.AndroidSecurityPermissionChecker
import com.pelrono.security.AndroidSpeechRecognitionEngine
import com.pelrono.security.EmergencyContactValidator
import com.pelrono.security.EmergencyLocationForegroundServiceController
import com.pelrono.security.EmergencyLocationServiceController
import com.pelrono.security.EmergencyLocationTrackerConfig
import com.pelrono.security.EmergencySessionCoordinator
import com.pelrono.security.HttpEmergencySessionRemoteDataSource
import com.pelrono.security.InstallationDeviceIdProvider
import com.pelrono.security.JourneyRecordingForegroundServiceController
import com.pelrono.security.JourneyRecordingServiceController
import com.pelrono.security.SecurityCoordinator
import com.pelrono.security.SecurityCoordinatorDependencies
import com.pelrono.security.SecurityEvaluator
import com.pelrono.security.SecurityPhraseDetectorImpl
import com.pelrono.security.SecurityPhraseForegroundServiceController
import com.pelrono.security.SecurityPhraseMonitor
import com.pelrono.security.SecurityPhraseServiceController
import com.pelrono.security.SecurityPhraseSettingsDataStore
import com.pelrono.security.SpeechRecognitionEngine
import com.pelrono.security.WorkManagerEmergencySyncScheduler

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * As an object module, Dagger calls these providers directly without creating a module instance.
 */
@Module
@InstallIn(SingletonComponent::class)
object SecurityModule {
    /**
     * Takes the DAO from the shared database singleton, so security rows live in the same
     * workstation.db file as journeys, rides and emergency sessions.
     */
    @Provides
    @Singleton
    fun provideSecurityRepository(database: WorkstationDatabase): SecurityRepository {
        return RoomSecurityRepository(database.securityDao())
    }

    /**
     * Gets the application Context rather than an Activity, so this process-long singleton holds
     * no screen-bound context; the Clock is the SystemClock from WorkstationModule.
     */
    @Provides
    @Singleton
    fun provideSecurityPermissionChecker(
        @ApplicationContext context: Context,
        clock: Clock,
    ): SecurityPermissionChecker = AndroidSecurityPermissionChecker(context, clock)

    /**
     * Built with no dependencies; singleton scope means SecurityCoordinator and any other consumer
     * share this one evaluator.
     */
    @Provides
    @Singleton
    fun provideSecurityEvaluator(): SecurityEvaluator = SecurityEvaluator()

    /**
     * Also built with no arguments and shared as one instance by every consumer.
     */
    @Provides
    @Singleton
    fun provideSecurityReleaseGate(): SecurityReleaseGate = SecurityReleaseGate()

    @Provides
    @Singleton
    fun provideEmergencyContactValidator(): EmergencyContactValidator = EmergencyContactValidator()

    /**
     * The seven collaborators are packed into a SecurityCoordinatorDependencies value before
     * construction, so adding a collaborator means adding a parameter here and a field in that
     * type.
     */
    @Provides
    @Singleton
    fun provideSecurityCoordinator(
        repository: SecurityRepository,
        permissionChecker: SecurityPermissionChecker,
        evaluator: SecurityEvaluator,
        releaseGate: SecurityReleaseGate,
        contactValidator: EmergencyContactValidator,
        clock: Clock,
        idGenerator: IdGenerator,
    ): SecurityCoordinator {
        return SecurityCoordinator(
            SecurityCoordinatorDependencies(
                repository = repository,
                permissionChecker = permissionChecker,
                evaluator = evaluator,
                releaseGate = releaseGate,
                contactValidator = contactValidator,
                clock = clock,
                idGenerator = idGenerator,
            )
        )
    }

    /**
     * Returns the coordinator injected above instead of building a new object, so readiness
     * queries through this interface and direct coordinator calls hit the same instance and state.
     */
    @Provides
    @Singleton
    fun provideSecurityReadinessProvider(
        securityCoordinator: SecurityCoordinator,
    ): SecurityReadinessProvider = securityCoordinator

    /**
     * Singleton scope keeps a single settings store for the process; SecurityPhraseMonitor reads
     * it through the repository interface.
     */
    @Provides
    @Singleton
    fun provideSecurityPhraseSettingsRepository(
        @ApplicationContext context: Context,
    ): SecurityPhraseSettingsRepository = SecurityPhraseSettingsDataStore(context)

    /**
     * The same engine instance reaches the detector below and anything else that injects
     * SpeechRecognitionEngine.
     */
    @Provides
    @Singleton
    fun provideSpeechRecognitionEngine(
        @ApplicationContext context: Context,
    ): SpeechRecognitionEngine = AndroidSpeechRecognitionEngine(context)

    /**
     * The detector wraps the shared engine, so replacing the engine binding changes what every
     * detector consumer listens with.
     */
    @Provides
    @Singleton
    fun provideSecurityPhraseDetector(
        engine: SpeechRecognitionEngine,
    ): SecurityPhraseDetector = SecurityPhraseDetectorImpl(engine)

    /**
     * Bound to the SecurityPhraseServiceController interface, so consumers depend only on the
     * interface, not on the foreground-service class.
     */
    @Provides
    @Singleton
    fun provideSecurityPhraseForegroundServiceController(
        @ApplicationContext context: Context,
    ): SecurityPhraseServiceController = SecurityPhraseForegroundServiceController(context)

    /**
     * Uses the application Context so the singleton can reach app storage for the whole process.
     */
    @Provides
    @Singleton
    fun provideDeviceIdProvider(
        @ApplicationContext context: Context,
    ): DeviceIdProvider = InstallationDeviceIdProvider(context)

    /**
     * This one scheduler is handed to RecordEmergencyLocation, StartEmergencySession,
     * FinishEmergencySession and RecoverEmergencySession, so all of them schedule sync through the
     * same object.
     */
    @Provides
    @Singleton
    fun provideEmergencySyncScheduler(
        @ApplicationContext context: Context,
    ): EmergencySyncScheduler = WorkManagerEmergencySyncScheduler(context)

    /**
     * The base URL comes from AppConfig. Local development hosts are allowed only when
     * BuildConfig.DEBUG is true, so release builds refuse them.
     */
    @Provides
    @Singleton
    fun provideEmergencyRemoteDataSource(): EmergencySessionRemoteDataSource {
        // Takes no injected parameters; the URL and debug flag are read once, when Dagger first
        // builds the singleton, and kept for the process.
        return HttpEmergencySessionRemoteDataSource(
            baseUrl = AppConfig.backendBaseUrl,
            allowLocalDevelopmentHosts = BuildConfig.DEBUG,
        )
    }

    /**
     * Created with default arguments; since the tracker singleton receives this instance, tracking
     * settings are changed by passing arguments here.
     */
    @Provides
    @Singleton
    fun provideEmergencyLocationTrackerConfig(): EmergencyLocationTrackerConfig {
        return EmergencyLocationTrackerConfig()
    }

    /**
     * The tracker below is constructed with this recorder, which holds the session repository,
     * scheduler, clock and id generator.
     */
    @Provides
    @Singleton
    fun provideRecordEmergencyLocation(
        sessionRepository: EmergencySessionRepository,
        syncScheduler: EmergencySyncScheduler,
        clock: Clock,
        idGenerator: IdGenerator,
    ): RecordEmergencyLocation {
        // Recorded locations therefore go into the same session repository that the start, sync,
        // finish, recover and observe use cases read.
        return RecordEmergencyLocation(
            sessionRepository = sessionRepository,
            syncScheduler = syncScheduler,
            clock = clock,
            idGenerator = idGenerator,
        )
    }

    /**
     * The tracker gets the recorder and config singletons; the same tracker instance is then
     * passed to start, finish, recover and the session coordinator.
     */
    @Provides
    @Singleton
    fun provideLocationTracker(
        @ApplicationContext context: Context,
        recordEmergencyLocation: RecordEmergencyLocation,
        config: EmergencyLocationTrackerConfig,
    ): LocationTracker = AndroidLocationTracker(context, recordEmergencyLocation, config)

    /**
     * The start use case takes the widest set of collaborators: local and remote session stores,
     * the journey repository, scheduler, tracker, clock, ids and the device id.
     */
    @Provides
    @Singleton
    fun provideStartEmergencySession(
        sessionRepository: EmergencySessionRepository,
        journeyRepository: JourneyRepository,
        remoteDataSource: EmergencySessionRemoteDataSource,
        syncScheduler: EmergencySyncScheduler,
        locationTracker: LocationTracker,
        clock: Clock,
        idGenerator: IdGenerator,
        deviceIdProvider: DeviceIdProvider,
    ): StartEmergencySession {
        // The use case shares the tracker and scheduler instances with finish and recover.
        return StartEmergencySession(
            sessionRepository = sessionRepository,
            journeyRepository = journeyRepository,
            remoteDataSource = remoteDataSource,
            syncScheduler = syncScheduler,
            locationTracker = locationTracker,
            clock = clock,
            idGenerator = idGenerator,
            deviceIdProvider = deviceIdProvider,
        )
    }

    /**
     * Takes only the session repository, remote source and clock, with no scheduler or tracker.
     */
    @Provides
    @Singleton
    fun provideSyncEmergencySession(
        sessionRepository: EmergencySessionRepository,
        remoteDataSource: EmergencySessionRemoteDataSource,
        clock: Clock,
    ): SyncEmergencySession {
        return SyncEmergencySession(
            sessionRepository = sessionRepository,
            remoteDataSource = remoteDataSource,
            clock = clock,
        )
    }

    /**
     * Takes the same three collaborators as SyncEmergencySession, and the same instances.
     */
    @Provides
    @Singleton
    fun provideSyncEmergencyLocations(
        sessionRepository: EmergencySessionRepository,
        remoteDataSource: EmergencySessionRemoteDataSource,
        clock: Clock,
    ): SyncEmergencyLocations {
        return SyncEmergencyLocations(
            sessionRepository = sessionRepository,
            remoteDataSource = remoteDataSource,
            clock = clock,
        )
    }

    /**
     * Gets the same tracker and scheduler instances that StartEmergencySession received.
     */
    @Provides
    @Singleton
    fun provideFinishEmergencySession(
        sessionRepository: EmergencySessionRepository,
        remoteDataSource: EmergencySessionRemoteDataSource,
        syncScheduler: EmergencySyncScheduler,
        locationTracker: LocationTracker,
        clock: Clock,
    ): FinishEmergencySession {
        return FinishEmergencySession(
            sessionRepository = sessionRepository,
            remoteDataSource = remoteDataSource,
            syncScheduler = syncScheduler,
            locationTracker = locationTracker,
            clock = clock,
        )
    }

    /**
     * Gets the tracker and scheduler but no remote source or clock.
     */
    @Provides
    @Singleton
    fun provideRecoverEmergencySession(
        sessionRepository: EmergencySessionRepository,
        locationTracker: LocationTracker,
        syncScheduler: EmergencySyncScheduler,
    ): RecoverEmergencySession {
        return RecoverEmergencySession(
            sessionRepository = sessionRepository,
            locationTracker = locationTracker,
            syncScheduler = syncScheduler,
        )
    }

    /**
     * Built from the session repository alone.
     */
    @Provides
    @Singleton
    fun provideObserveEmergencySession(
        sessionRepository: EmergencySessionRepository,
    ): ObserveEmergencySession {
        return ObserveEmergencySession(sessionRepository)
    }

    /**
     * Bound to the EmergencyLocationServiceController interface; SecurityPhraseMonitor receives
     * this instance.
     */
    @Provides
    @Singleton
    fun provideEmergencyLocationForegroundServiceController(
        @ApplicationContext context: Context,
    ): EmergencyLocationServiceController =
        EmergencyLocationForegroundServiceController(context)

    /**
     * Bound to the JourneyRecordingServiceController interface so consumers see only that
     * interface.
     */
    @Provides
    @Singleton
    fun provideJourneyRecordingForegroundServiceController(
        @ApplicationContext context: Context,
    ): JourneyRecordingServiceController =
        JourneyRecordingForegroundServiceController(context)

    /**
     * Joins the journey orchestrator from WorkstationModule with the emergency use cases; the
     * SecurityRepository here is the same instance SecurityCoordinator uses.
     */
    @Provides
    @Singleton
    fun provideEmergencySessionCoordinator(
        orchestrator: JourneyOrchestrator,
        startEmergencySession: StartEmergencySession,
        finishEmergencySession: FinishEmergencySession,
        recoverEmergencySession: RecoverEmergencySession,
        observeEmergencySession: ObserveEmergencySession,
        locationTracker: LocationTracker,
        repository: SecurityRepository,
        clock: Clock,
        idGenerator: IdGenerator,
    ): EmergencySessionCoordinator {
        return EmergencySessionCoordinator(
            orchestrator = orchestrator,
            startEmergencySession = startEmergencySession,
            finishEmergencySession = finishEmergencySession,
            recoverEmergencySession = recoverEmergencySession,
            observeEmergencySession = observeEmergencySession,
            locationTracker = locationTracker,
            repository = repository,
            clock = clock,
            idGenerator = idGenerator,
        )
    }

    /**
     * The monitor gets the same permission checker as SecurityCoordinator and the orchestrator
     * that EmergencySessionCoordinator uses.
     */
    @Provides
    @Singleton
    fun provideSecurityPhraseMonitor(
        settingsRepository: SecurityPhraseSettingsRepository,
        permissionChecker: SecurityPermissionChecker,
        detector: SecurityPhraseDetector,
        orchestrator: JourneyOrchestrator,
        repository: SecurityRepository,
        emergencyLocationServiceController: EmergencyLocationServiceController,
        clock: Clock,
        idGenerator: IdGenerator,
    ): SecurityPhraseMonitor {
        // The parameter named repository is passed as securityRepository; it is the
        // RoomSecurityRepository singleton.
        return SecurityPhraseMonitor(
            settingsRepository = settingsRepository,
            permissionChecker = permissionChecker,
            detector = detector,
            orchestrator = orchestrator,
            securityRepository = repository,
            emergencyLocationServiceController = emergencyLocationServiceController,
            clock = clock,
            idGenerator = idGenerator,
        )
    }
}
