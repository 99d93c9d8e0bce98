/*
 * Reads and writes refuelling records in the FUEL_CONSUMPTION table, turning cursor rows into
 * FuelConsumption objects and back through ContentValues. New records get a random UUID as fuelId
 * on insert, and that id is the key for every later lookup, update and delete. checkDataWrong lets
 * a caller test a record before saving it, so that refuel time and odometer mileage keep rising
 * together. The list cursor depends on that ordering: it pairs each refuel with the next later one
 * to work out distance driven, litres per 100 km and cost per km.
 */
package com.ixrevo.carrecorder.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.entity.FuelConsumption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 加油类
 */
public class FuelConsumptionDao extends BaseDao {

    public FuelConsumptionDao(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * 获取加油
     * @param fuelId 加油号
     * @return 加油
     */
    public FuelConsumption getFuelConsumption(String fuelId){
        // Reads only the first matching row; returns null when no row has this fuelId, and closes
        // the cursor either way.
        Cursor cursor = db.rawQuery("select * from FUEL_CONSUMPTION where fuelId=?", new String[]{fuelId});
        FuelConsumption fuelConsumption = null;
        if(cursor != null && cursor.moveToNext()){
            fuelConsumption = new FuelConsumption();
            fuelConsumption.setFuelId(cursor.getString(cursor.getColumnIndex("fuelId")));
            fuelConsumption.setAmount(cursor.getFloat(cursor.getColumnIndex("amount")));
            fuelConsumption.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
            fuelConsumption.setUnitPrice(cursor.getFloat(cursor.getColumnIndex("unitPrice")));
            fuelConsumption.setLitre(cursor.getFloat(cursor.getColumnIndex("litre")));
            fuelConsumption.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            fuelConsumption.setMileage(cursor.getInt(cursor.getColumnIndex("mileage")));
            fuelConsumption.setRefuelTime(cursor.getString(cursor.getColumnIndex("refuelTime")));
            fuelConsumption.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
        }
        if(cursor != null){
            cursor.close();
        }
        return fuelConsumption;
    }

    /**
     * 添加加油信息
     * @param fuelConsumption
     */
    public void addFuelConsumption(FuelConsumption fuelConsumption){
        //唯一标识
        fuelConsumption.setFuelId(UUID.randomUUID().toString());
        // The caller's object is given the new fuelId before the insert, so the caller can read
        // the generated key afterwards.
        ContentValues contentValues = new ContentValues();
        contentValues.put("fuelId", fuelConsumption.getFuelId());
        contentValues.put("refuelTime", fuelConsumption.getRefuelTime());
        contentValues.put("mileage", fuelConsumption.getMileage());
        contentValues.put("unitPrice", fuelConsumption.getUnitPrice());
        contentValues.put("litre", fuelConsumption.getLitre());
        contentValues.put("amount", fuelConsumption.getAmount());
        contentValues.put("mark", fuelConsumption.getMark());
        contentValues.put("userId", fuelConsumption.getUserId());
        contentValues.put("createTime", fuelConsumption.getCreateTime());
        db.insert(Constants.TABLE_FUEL_CONSUMPTION, null, contentValues);
    }

    /**
     * 删除加油信息
     * @param fuelConsumption
     */
    public void deleteFuelConsumption(FuelConsumption fuelConsumption){
        // Deletes by fuelId alone; a record whose fuelId is null or not stored removes nothing.
        db.delete(Constants.TABLE_FUEL_CONSUMPTION, "fuelId=?", new String[]{fuelConsumption.getFuelId()});
    }

    /**
     * 检查是否存在数据矛盾
     * （加油时间较旧且总里程较大）
     * @param fuelConsumption
     */
    public boolean checkDataWrong(FuelConsumption fuelConsumption){
        // A conflict is any row refuelled earlier whose mileage is at or above this one's, or
        // refuelled later whose mileage is at or below it, i.e. the odometer would go backwards.
        // refuelTime is compared as text, so its stored format has to sort in time order.
        String sql = "select 1 from FUEL_CONSUMPTION where ((mileage >= " + fuelConsumption.getMileage()
                + " and refuelTime < ?) or (mileage <= ? and refuelTime > ?))" ;
        // Example: a stored row has mileage 1000 at an earlier refuelTime, and the new record has
        // mileage 900 at a later time; the first branch matches (1000 >= 900 and earlier), so the
        // record is reported as wrong. Equal mileage also counts as a conflict.
        String[] args = new String[]{fuelConsumption.getRefuelTime(),
                String.valueOf(fuelConsumption.getMileage()), fuelConsumption.getRefuelTime()};
        // A record not yet inserted has no fuelId, so nothing is excluded; once the record is
        // saved, its own row must be left out, or it would be compared with itself.
        if(fuelConsumption.getFuelId() != null && fuelConsumption.getFuelId().trim().length() > 0){
            sql += " and fuelId <> ?";
            // Argument order must follow the placeholder order: the three above, then fuelId.
            args = new String[]{args[0], args[1], args[2], fuelConsumption.getFuelId()};
        }
        // Only the existence of one match matters, so the first row is enough and the cursor is
        // closed before returning true.
        Cursor cursor = db.rawQuery(sql, args);
        //存在即有问题
        if(cursor != null && cursor.moveToNext()){
            cursor.close();
            return true;
        }
        if(cursor != null){
            cursor.close();
        }
        return false;
    }

    /**
     * 更新加油信息
     * @param fuelConsumption
     */
    public void updateFuelConsumption(FuelConsumption fuelConsumption){
        // Writes only the editable fields, keyed by fuelId; fuelId, userId and createTime keep
        // their stored values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("refuelTime", fuelConsumption.getRefuelTime());
        contentValues.put("mileage", fuelConsumption.getMileage());
        contentValues.put("litre", fuelConsumption.getLitre());
        contentValues.put("amount", fuelConsumption.getAmount());
        contentValues.put("unitPrice", fuelConsumption.getUnitPrice());
        contentValues.put("mark", fuelConsumption.getMark());
        db.update(Constants.TABLE_FUEL_CONSUMPTION, contentValues, "fuelId=?", new String[]{fuelConsumption.getFuelId()});
    }

    /**
     * 获取加油信息列表
     * @return 加油信息列表
     */
    public List<FuelConsumption> getFuelConsumptionList(){
        // Newest refuel first, with mileage breaking ties. The result is null only if the query
        // returns no cursor, and it is an empty list when the table has no rows.
        Cursor cursor = db.rawQuery("select * from FUEL_CONSUMPTION order by refuelTime desc, mileage desc", null);
        List<FuelConsumption> list = null;
        if(cursor != null){
            list = new ArrayList<>();
            FuelConsumption fuelConsumption;
            while(cursor.moveToNext()){
                fuelConsumption = new FuelConsumption();
                fuelConsumption.setFuelId(cursor.getString(cursor.getColumnIndex("fuelId")));
                fuelConsumption.setAmount(cursor.getFloat(cursor.getColumnIndex("amount")));
                fuelConsumption.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
                fuelConsumption.setUnitPrice(cursor.getFloat(cursor.getColumnIndex("unitPrice")));
                fuelConsumption.setLitre(cursor.getFloat(cursor.getColumnIndex("litre")));
                fuelConsumption.setMark(cursor.getString(cursor.getColumnIndex("mark")));
                fuelConsumption.setMileage(cursor.getInt(cursor.getColumnIndex("mileage")));
                fuelConsumption.setRefuelTime(cursor.getString(cursor.getColumnIndex("refuelTime")));
                fuelConsumption.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                list.add(fuelConsumption);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 获取列表Cursor
     * @return Cursor
     */
    public Cursor getFuelConsumptionListCursor(){
        // The first column is aliased _id because Android's CursorAdapter needs a column with that
        // name; fuelId is selected again under its own name for reading.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("select t1.");
        sBuffer.append("fuelId");
        sBuffer.append(" as ");
        sBuffer.append("_id");
        sBuffer.append(", t1.");
        sBuffer.append("fuelId");
        sBuffer.append(" as ");
        sBuffer.append("fuelId");
        sBuffer.append(", t1.");
        sBuffer.append("refuelTime");
        sBuffer.append(" as ");
        sBuffer.append("refuelTime");
        sBuffer.append(", t1.");
        sBuffer.append("mileage");
        sBuffer.append(" as ");
        sBuffer.append("mileage");
        sBuffer.append(", t1.");
        sBuffer.append("unitPrice");
        sBuffer.append(" as ");
        sBuffer.append("unitPrice");
        sBuffer.append(", t1.");
        sBuffer.append("litre");
        sBuffer.append(" as ");
        sBuffer.append("litre");
        sBuffer.append(", t1.");
        sBuffer.append("amount");
        sBuffer.append(" as ");
        sBuffer.append("amount");
        sBuffer.append(", t1.");
        sBuffer.append("mark");
        sBuffer.append(" as ");
        sBuffer.append("mark");
        // mileage1 is the distance from this refuel to the next later one. When there is no later
        // refuel, the left join gives NULL and the column shows '--'.
        sBuffer.append(", ifnull(");
        sBuffer.append("(t2.mileage - t1.mileage)");
        sBuffer.append(", '--') as mileage1");
        sBuffer.append(", ifnull(");
        // Litres per 100 km. Example: t1 mileage 1000 with 40 litres and next refuel at 1500 gives
        // round(40/500*100, 2) = 8.0. SQLite yields NULL on division by zero, so two refuels at
        // equal mileage also show '--'.
        sBuffer.append("round(t1.litre/(t2.mileage - t1.mileage)*100, 2)");
        sBuffer.append(", '--') as avg_fuel_consumption1");
        sBuffer.append(", ifnull(");
        // Cost per km over the same distance: an amount of 300 over 500 km gives 0.6.
        sBuffer.append("round(t1.amount/(t2.mileage - t1.mileage), 2)");
        sBuffer.append(", '--') as avg_cost");
        sBuffer.append(" ");
        // rownum counts the rows at or after this one in both time and mileage, giving the
        // position from the newest one. Example: refuels at 1000, 1500 and 2000 km in time order
        // get rownum 3, 2 and 1. This only ranks correctly when time and mileage rise together, as
        // checkDataWrong checks.
        sBuffer.append(" from (SELECT (SELECT COUNT(*) ");
        sBuffer.append("                 FROM fuel_consumption AS t2 ");
        sBuffer.append("                WHERE t2.refuelTime >= t1.refuelTime");
        sBuffer.append("                  and t2.mileage >= t1.mileage) AS rownum, ");
        sBuffer.append("              * ");
        sBuffer.append("         FROM fuel_consumption t1 ");
        sBuffer.append("        order by refuelTime desc, mileage desc) t1 ");
        sBuffer.append(" left join (SELECT (SELECT COUNT(*) ");
        sBuffer.append("                      FROM fuel_consumption AS t2");
        sBuffer.append("                     WHERE t2.refuelTime >= t1.refuelTime");
        sBuffer.append("                       and t2.mileage >= t1.mileage) AS rownum, ");
        sBuffer.append("                   * ");
        sBuffer.append("              FROM fuel_consumption t1 ");
        sBuffer.append("             order by refuelTime desc, mileage desc) t2 ");
        // Joins each refuel to the one just newer than it (rownum one lower): in the example, the
        // 1000 km row pairs with the 1500 km row. The newest row finds no partner.
        sBuffer.append("   on t1.rownum = t2.rownum + 1");
        // The join does not keep the subquery's order, so the newest-first order is set here.
        sBuffer.append(" order by t1.refuelTime desc, t1.mileage desc");

        // The cursor is returned open, so the caller owns it and must close it.
        return db.rawQuery(sBuffer.toString(), null);
    }
}
