/*
 * Provides the app-wide base services: build info, clock, id generator, the Room database with its
 * repositories, and the journey engine, each as a single instance. The repositories here and the
 * security repository in SecurityModule all wrap DAOs from one WorkstationDatabase. JourneyPolicy
 * takes SecurityReadinessProvider from SecurityModule, which links journey decisions to security
 * readiness. JourneyOrchestrator is assembled from the journey and ride repositories, the state
 * machine, the policy and the runtime.
 */
package com.pelrono.di

import android.content.Context

import androidx.room3.Room

import com.pelrono.core.build.AppBuildInfo
import com.pelrono.core.build.BuildStage
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.ride.RideRepository
import com.pelrono.core.security.EmergencySessionRepository
import com.pelrono.core.security.SecurityReadinessProvider
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import com.pelrono.core.time.SystemClock
import com.pelrono.core.time.UuidGenerator
import com.pelrono.history.RoomEmergencySessionRepository
import com.pelrono.history.RoomJourneyRepository
import com.pelrono.history.RoomRideRepository
import com.pelrono.history.WorkstationDatabase
import com.pelrono.history.WorkstationMigrations
import com.pelrono.journey.JourneyOrchestrator
import com.pelrono.journey.JourneyPolicy
import com.pelrono.journey.JourneyRuntime
import com.pelrono.journey.JourneyStateMachine

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object WorkstationModule {
    /**
     * The stage is hard-coded to INTERNAL_DEVELOPMENT and does not depend on the build variant;
     * JourneyPolicy receives this value.
     */
    @Provides
    @Singleton
    fun provideBuildInfo(): AppBuildInfo = AppBuildInfo(stage = BuildStage.INTERNAL_DEVELOPMENT)

    /**
     * Every Clock consumer in both modules gets this SystemClock instance.
     */
    @Provides
    @Singleton
    fun provideClock(): Clock = SystemClock()

    /**
     * Every IdGenerator consumer in both modules gets this UuidGenerator.
     */
    @Provides
    @Singleton
    fun provideIdGenerator(): IdGenerator = UuidGenerator()

    /**
     * The database file is workstation.db. The migrations form a chain toward version 5: a
     * version-2 file runs MIGRATION_2_3, then MIGRATION_3_4, then MIGRATION_4_5. Without a
     * destructive fallback, Room fails to open any version that has no migration path.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): WorkstationDatabase {
        return Room.databaseBuilder(
            context,
            WorkstationDatabase::class.java,
            "workstation.db",
        )
            .addMigrations(WorkstationMigrations.MIGRATION_1_2)
            .addMigrations(WorkstationMigrations.MIGRATION_2_3)
            .addMigrations(WorkstationMigrations.MIGRATION_3_4)
            .addMigrations(WorkstationMigrations.MIGRATION_4_5)
            .build()
    }

    /**
     * Like the two providers below, this wraps one DAO of the single database.
     */
    @Provides
    @Singleton
    fun provideJourneyRepository(database: WorkstationDatabase): JourneyRepository {
        return RoomJourneyRepository(database.journeyDao())
    }

    @Provides
    @Singleton
    fun provideRideRepository(database: WorkstationDatabase): RideRepository {
        return RoomRideRepository(database.rideDao())
    }

    @Provides
    @Singleton
    fun provideEmergencySessionRepository(database: WorkstationDatabase): EmergencySessionRepository {
        return RoomEmergencySessionRepository(database.emergencySessionDao())
    }

    @Provides
    @Singleton
    fun provideJourneyStateMachine(): JourneyStateMachine = JourneyStateMachine()

    /**
     * Combines security readiness with the build info so journey rules can depend on both.
     */
    @Provides
    @Singleton
    fun provideJourneyPolicy(
        securityReadinessProvider: SecurityReadinessProvider,
        buildInfo: AppBuildInfo,
    ): JourneyPolicy {
        return JourneyPolicy(
            securityReadinessProvider = securityReadinessProvider,
            buildInfo = buildInfo,
        )
    }

    /**
     * The runtime shares the one clock and id generator with the rest of the graph.
     */
    @Provides
    @Singleton
    fun provideJourneyRuntime(clock: Clock, idGenerator: IdGenerator): JourneyRuntime {
        return JourneyRuntime(clock, idGenerator)
    }

    /**
     * Gets the same repository, state machine, policy and runtime singletons as any other
     * consumer.
     */
    @Provides
    @Singleton
    fun provideJourneyOrchestrator(
        repository: JourneyRepository,
        rideRepository: RideRepository,
        stateMachine: JourneyStateMachine,
        policy: JourneyPolicy,
        runtime: JourneyRuntime,
    ): JourneyOrchestrator {
        return JourneyOrchestrator(
            repository = repository,
            rideRepository = rideRepository,
            stateMachine = stateMachine,
            policy = policy,
            runtime = runtime,
        )
    }
}
