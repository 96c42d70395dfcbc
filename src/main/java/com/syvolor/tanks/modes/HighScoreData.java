/*
 * Keeps a fixed table of high scores: one record per mission, one per difficulty within it, and
 * NUM_ENTRIES name and score slots within each difficulty, all built by the constructor from the
 * MissionManager. addNewScore inserts a score in descending order, remembers the entered name as
 * the default, and calls save(). save() writes the table through a BinaryWriter into memory,
 * encodes it with TankRecon.encodeStream and the fixed key, and writes it to the file. load()
 * decodes the file and calls load(BinaryReader), which fills the existing records in place, so the
 * constructor must run first.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;

import java.io.IOException;

// Manages local high score data
public class HighScoreData {
    private static final String FILENAME = "a";
    private static final String ENCODING_KEY = "ENCODING_KEY_PLACEHOLDER";
    /**
     * Written first by save(BinaryWriter), and load(BinaryReader) reads only this value, so any
     * change to the record layout needs a new number and a matching reader.
     */
    private static final int VERSION = 5;
    /**
     * Slots per mission and difficulty; addNewScore keeps them in descending score order, and an
     * unused slot has a null name and score 0.
     */
    public static final int NUM_ENTRIES = 5;
    public static final int MAX_NAME_LENGTH = 20;
    
    // Individual score record
    public static class ScoreRecord {
        String name;
        int score;
    }

    // Difficulty record
    public static class DifficultyRecord {
        ScoreRecord[] scores;
        
        DifficultyRecord() {
            scores = new ScoreRecord[NUM_ENTRIES];
            for (int i = 0; i < scores.length; i++)
                scores[i] = new ScoreRecord();
        }
    }

    // Mission record
    public static class MissionRecord {
        String name;
        DifficultyRecord[] difficulties;
        
        MissionRecord(String name) {
            this.name = name;
            difficulties = new DifficultyRecord[GameMode.DIFFICULTY_TOTAL];
            for (int i = 0; i < difficulties.length; i++)
                difficulties[i] = new DifficultyRecord();
        }
    }
    
    private TankRecon m_Game;
    /**
     * Indexed in MissionManager order and never resized after the constructor; file data reaches
     * it only through findMission by mission name.
     */
    private MissionRecord[] m_Missions;
    /**
     * Null until a file is loaded or a score is entered; it is written as-is by save.
     */
    private String m_DefaultName;
    
    // Construct empty scores data
    public HighScoreData(TankRecon game) {
        m_Game = game;
        
        // Create a record for each mission
        MissionManager mm = m_Game.getMissionManager();
        int numMissions = mm.getNumMissions();
        m_Missions = new MissionRecord[numMissions];
        for (int i = 0; i < numMissions; i++) {
            Mission m = mm.getMissionByIndex(i);
            m_Missions[i] = new MissionRecord(m.getName());
        }
    }

    /**
     * Reads, in order: the default name, a mission count, and then for each mission its name
     * followed by difficulty-count times NUM_ENTRIES pairs of a name string and a score int.
     */
    private void loadVersion5(BinaryReader r) throws IOException {
        m_DefaultName = r.readString();
        int numMissions = r.readInt();
        for (int im = 0; im < numMissions; im++) {
            String missionName = r.readString();
            // Fills the records made by the constructor in place; a mission name in the file
            // that matches no current mission is read into a discarded record.
            MissionRecord mr = findMission(missionName);
            if (mr == null) mr = new MissionRecord(missionName);
            // The inner loops use the current difficulty and entry counts, not values from the
            // file, so the file must have been written with the same counts.
            for (int id = 0; id < mr.difficulties.length; id++) {
                DifficultyRecord dr = mr.difficulties[id];
                for (int is = 0; is < dr.scores.length; is++) {
                    ScoreRecord sr = dr.scores[is];
                    sr.name = r.readString();
                    sr.score = r.readInt();
                    // Cuts long names to MAX_NAME_LENGTH, the same limit addNewScore applies.
                    if (sr.name != null &&
                        sr.name.length() > MAX_NAME_LENGTH) {
                        sr.name = sr.name.substring(0,MAX_NAME_LENGTH);
                    }
                }
            }
        }
    }
    
    // Write scores
    public void save(BinaryWriter w) throws IOException {
        // Write version
        w.writeInt(VERSION);
        
        // Write default name
        w.writeString(m_DefaultName);
        
        // Write missions
        int numMissions = m_Missions.length;
        // The mission count is written first so the reader knows how many name-plus-table blocks
        // follow.
        w.writeInt(numMissions);
        for (int im = 0; im < numMissions; im++) {
            MissionRecord mr = m_Missions[im];
            w.writeString(mr.name);
            for (int id = 0; id < mr.difficulties.length; id++) {
                DifficultyRecord dr = mr.difficulties[id];
                for (int is = 0; is < dr.scores.length; is++) {
                    ScoreRecord sr = dr.scores[is];
                    w.writeString(sr.name);
                    w.writeInt(sr.score);
                }
            }
        }
    }
    
    // Read scores
    public void load(BinaryReader r) throws IOException {
        // Any version other than 5 is read past its header and then ignored, which leaves the
        // records as they were.
        int version = r.readInt();
        switch (version) {
        case 5:
            loadVersion5(r);
            break;
        }
    }
    
    public String getDefaultName() { return m_DefaultName; }
    
    // Find a particular mission record
    public MissionRecord findMission(String name) {
        for (int i = 0; i < m_Missions.length; i++) {
            MissionRecord mr = m_Missions[i];
            if (mr.name.equals(name))
                return mr;
        }
        return null;
    }
    
    // Return true if the specified score would be a high score
    public boolean isHighScore(String missionName, int difficulty, int score) {
        // Scores of zero or below never qualify, because an empty slot holds 0.
        if (score <= 0) return false;
        MissionRecord m = findMission(missionName);
        if (m != null) {
            ScoreRecord[] sr = m.difficulties[difficulty].scores;
            for (int i = 0; i < sr.length; i++) {
                // The slots are in descending order, so any smaller entry means the last slot is
                // smaller. For example, with [90,70,50,0,0] a score of 60 returns true at index 2.
                if (sr[i].score < score) return true;
            }
        }
        return false;
    }
    
    // Enter a new high score
    public void addNewScore(String missionName,
                            int difficulty,
                            String name, int score)
    {
        // The stored name is cut to MAX_NAME_LENGTH and also becomes the default name, which is
        // saved even if the mission is not found.
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH); 
        }
        m_DefaultName = name;
        
        MissionRecord m = findMission(missionName);
        if (m != null) {
            // Find the index to insert this new score
            ScoreRecord[] sr = m.difficulties[difficulty].scores;
            // Skips entries greater than or equal to the new score, so a tie goes below the
            // existing entry. For example, with [90,70,50,0,0] and a score of 60, i stops at 2.
            int i = 0;
            while (i < sr.length && score <= sr[i].score) i++;
            
            if (i < sr.length) {
                // Scores roll down by one
                for (int j = sr.length - 2; j >= i; j--) {
                    sr[j + 1] = sr[j];
                }
                
                // Insert the new score
                sr[i] = new ScoreRecord();
                sr[i].name = name;
                sr[i].score = score;
            }
        }
        
        // Save high scores
        save();
    }
    
    // Load scores
    public void load() {
        FileSystem fs = m_Game.getApp().getFileSystem();
        FileStream fstr = null;
        // Any error while opening, decoding or reading is ignored, so records already filled
        // before the error stay filled.
        try {
            fstr = fs.openFileRead(1, FILENAME);
            MemoryStream data =
                TankRecon.decodeStream(
                    new MemoryStream(fstr),
                    ENCODING_KEY.getBytes()
                );
            // A null result from decodeStream makes load delete the file, so the next save starts
            // it fresh.
            if (data == null) {
                fs.removeFile(1, FILENAME);
            } else {
                // The stream is rewound so that the reader starts at the version int.
                data.setPosition(0);
                BinaryReader reader = new BinaryReader(data);
                load(reader);
            }
        } catch (Throwable err) {
        } finally {
            if (fstr != null) {
                try { fstr.close(); } catch (IOException e) {}
            }
        }
    }
    
    // Save scores
    public void save() {
        FileStream fstr = null;
        try {
            // Everything is serialized into memory first, so the file is opened only once encoding
            // has produced data.
            MemoryStream data = new MemoryStream(512);
            BinaryWriter writer = new BinaryWriter(data);
            save(writer);
            data.setPosition(0);
            data =
                TankRecon.encodeStream(
                    data,
                    ENCODING_KEY.getBytes()
                );
            // If encoding returns null, nothing is written and the old file stays as it was.
            if (data != null) {
                FileSystem fs = m_Game.getApp().getFileSystem();
                fstr = fs.openFileWrite(1, FILENAME);
                data.setPosition(0);
                data.copyTo(fstr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fstr != null) {
                try { fstr.close(); } catch (IOException e) {}
            }
        }
    }
}
