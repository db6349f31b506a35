/*
 * Builds and submits the JStorm topology. ProgramInit loads the configuration, then reader spouts
 * are declared and each message stream is chained through a format bolt and a pricing bolt,
 * followed by settle, store and per-host restore bolts. Every bolt except the restore ones also
 * receives the fresh stream by broadcast. The topology then goes either to an in-process
 * LocalCluster or to the cluster. Each component's parallelism comes from its own topology.spout
 * or topology.bolt key.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.topology.TopologyBuilder;

import com.alibaba.jstorm.client.ConfigExtension;
import com.alibaba.jstorm.client.WorkerAssignment;
import com.alibaba.jstorm.utils.JStormUtils;
import com.zenronix.lbs.calc.fmt.FmtBolt;
import com.zenronix.lbs.calc.loadparam.ProgramInit;
import com.zenronix.lbs.calc.pricing.PricingBolt;
import com.zenronix.lbs.calc.settle.SettleBolt;
import com.zenronix.lbs.calc.store.ReStoreRecordBolt;
import com.zenronix.lbs.calc.store.StoreRecordBolt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopologyMain {
  /**
   * Replaced by ProgramInit.PROGRAM_CONFIG in main; the same map is both read for settings and
   * passed at submission.
   */
  private static Map conf = new HashMap();

  public static void main(String[] args) throws Exception {
    String topologyName = "LBS_CALC";
    // Only exactly one argument renames the topology; with none or several, the name stays
    // "LBS_CALC".
    if (args.length == 1) {
      topologyName = args[0];
    }
    // Runs before PROGRAM_CONFIG is read, because every setting below comes from that map.
    ProgramInit.init();
    conf = ProgramInit.PROGRAM_CONFIG;

    TopologyBuilder builder = new TopologyBuilder();
    // parseInt falls back to 1 when the key is absent, so an unconfigured component runs one task.
    builder.setSpout("orderMsgReader", new OrderReader(), JStormUtils.parseInt(conf.get("topology.spout.orderMsgReader.parallel"), 1));
    builder.setSpout("freshReader", new FreshMsgReader(), JStormUtils.parseInt(conf.get("topology.spout.freshReader.parallel"), 1));
    builder.setSpout("tpssMsgReader", new TpssMsgReader(), JStormUtils.parseInt(conf.get("topology.spout.tpssMsgReader.parallel"), 1));
    // Shuffle grouping spreads each reader's tuples over the fmt tasks, while allGrouping copies
    // every fresh tuple to every task.
    builder.setBolt("fmt", new FmtBolt(), JStormUtils.parseInt(conf.get("topology.bolt.fmtBolt.parallel"), 1)).shuffleGrouping("orderMsgReader")
      .shuffleGrouping("tpssMsgReader")
      .shuffleGrouping("videoReader")
      .shuffleGrouping("smsReader")
      .shuffleGrouping("fluxReader")
      .allGrouping("freshReader");
    // Pricing consumes the fmt output; the msg and cycle streams below repeat this
    // fmt-then-pricing pair with their own bolt ids and parallelism keys.
    builder.setBolt("pricing", new PricingBolt(), JStormUtils.parseInt(conf.get("topology.bolt.pricingBolt.parallel"), 1))
      .shuffleGrouping("fmt")
      .allGrouping("freshReader");
    
    builder.setSpout("msgReader", new MsgReader(), JStormUtils.parseInt(conf.get("topology.spout.msgReader.parallel"), 1));
    builder.setBolt("msgfmt", new FmtBolt(), JStormUtils.parseInt(conf.get("topology.bolt.msgfmtBolt.parallel"), 1)).shuffleGrouping("msgReader").allGrouping("freshReader");
    builder.setBolt("msgpricing", new PricingBolt(), JStormUtils.parseInt(conf.get("topology.bolt.msgpricingBolt.parallel"), 1)).shuffleGrouping("msgfmt").allGrouping("freshReader");

    //开启周期消息的拉取
    builder.setSpout("cycleReader", new CycleReader(), JStormUtils.parseInt(conf.get("topology.spout.cycleReader.parallel"), 1));
    builder.setBolt("cyclefmt", new FmtBolt(), JStormUtils.parseInt(conf.get("topology.bolt.cyclefmtBolt.parallel"), 1)).shuffleGrouping("cycleReader").allGrouping("freshReader");
    builder.setBolt("cyclepricing", new PricingBolt(), JStormUtils.parseInt(conf.get("topology.bolt.cyclepricingBolt.parallel"), 1)).shuffleGrouping("cyclefmt").allGrouping("freshReader");    

    builder.setSpout("tpssSettMsgReader",new TpssSettMsgReader(),JStormUtils.parseInt(conf.get("topology.spout.tpssSettMsgReader.parallel"), 1));
    // Settle messages skip formatting and pricing and go straight from their reader to the settle
    // bolt.
    builder.setBolt("settle",new SettleBolt(),JStormUtils.parseInt(conf.get("topology.bolt.settleBolt.parallel"), 1)).shuffleGrouping("tpssSettMsgReader").allGrouping("freshReader");
    
    //存储拉取
    builder.setSpout("storeRecordReader", new StoreRecordReader(), JStormUtils.parseInt(conf.get("topology.spout.storeReader.parallel"), 1));
    builder.setBolt("storeRecord", new StoreRecordBolt(), JStormUtils.parseInt(conf.get("topology.bolt.storeBolt.parallel"), 1)).shuffleGrouping("storeRecordReader")
      .allGrouping("freshReader");
    
    builder.setSpout("restoreRecordReader",new ReStoreRecordReader(),JStormUtils.parseInt(conf.get("topology.spout.restoreReader.parallel"),1));		
    // The value is a comma-separated host list, e.g. "hostA,hostB" yields the bolts
    // restoreBolt_hostA and restoreBolt_hostB.
    String ips = (String) conf.get("meta.restore.host.ips");
    List<WorkerAssignment> userDefinedWorks = new ArrayList<WorkerAssignment>();
    // one restore bolt per configured host, pinned to that host
    for (String ip : ips.split(",")) {
      // With allGrouping and one task per host, every restore tuple reaches every host's bolt.
      builder.setBolt("restoreBolt_" + ip, new ReStoreRecordBolt(), 1).allGrouping("restoreRecordReader");
      WorkerAssignment totalWorkerAssignment = new WorkerAssignment();
      totalWorkerAssignment.addComponent("restoreBolt_" + ip, 1);
      totalWorkerAssignment.setHostName(ip);
      userDefinedWorks.add(totalWorkerAssignment);
    }
    // The assignments are stored in conf, which is what gets passed at submission below.
    ConfigExtension.setUserDefineAssignment(conf, userDefinedWorks);
    Config.setNumAckers(conf, JStormUtils.parseInt(conf.get("topology.numAckers"), 1));
    // Any value other than exactly "PROD", including a missing key, runs the topology in-process.
    if (!"PROD".equals(conf.get("RUNNING_MODE"))){
      LocalCluster cluster = new LocalCluster();
      cluster.submitTopology(topologyName, conf, builder.createTopology());
    } else {
      StormSubmitter.submitTopology(topologyName, conf, builder.createTopology());
    }
  }
}
